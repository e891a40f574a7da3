// Stand-in for the host platform: the in-memory view of a list form.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Layout;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    public ListView(FormShowParameter parameter, Layout layout, FormView parent) {
        super(parameter, layout, parent);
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
