// Stand-in for the host platform: the grid control of a list form. Its filter and reloads are recorded
// on the view.
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.host.Record;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    public void setFilter(QFilter filter) {
        Record.of(getView()).set("listFilter", String.valueOf(filter));
    }

    public void refresh() {
        Record.of(getView()).add("refreshed", getKey());
    }
}
