// Stand-in for the host platform: the view of a list form.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    void clearSelection();

    void refresh();

    kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows();
}
