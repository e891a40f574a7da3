// Stand-in for the host platform: the in-memory view of a list form.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Layout;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    public ListView(FormShowParameter parameter, Layout layout, FormView parent) {
        super(parameter, layout, parent);
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getSelectedRows() != null) {
            for (Long pk : ((ListShowParameter) parameter).getSelectedRows()) {
                selectedRows.add(new ListSelectedRow(pk));
            }
        }
    }

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    /** The selected rows: those the list opened with, then the ones the user selects (the launcher). */
    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public void clearSelection() {
        getRecord().set("selectionCleared", Boolean.TRUE);
    }

    @Override
    public void refresh() {
        getRecord().add("refreshed", Boolean.TRUE);
    }
}
