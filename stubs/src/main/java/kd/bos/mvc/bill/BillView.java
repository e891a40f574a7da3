// Stand-in for the host platform: the in-memory view of a bill form.
package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Layout;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {
    public BillView(FormShowParameter parameter, Layout layout, FormView parent) {
        super(parameter, layout, parent);
    }

    /** The bill's entity (its layout's). */
    public String getEntityId() {
        return getLayout().entity;
    }
}
