// Stand-in for the host platform: the view of a list form.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    Object getFocusRowPkId();

    String getBillFormId();

    kd.bos.entity.datamodel.IListModel getListModel();

    void clearSelection();

    void refresh();
}
