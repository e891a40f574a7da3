// Stand-in for the host platform: the in-memory view of a bill form on a mobile client.
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.host.Layout;
import kd.bos.mvc.form.FormView;

public class MobileBillView extends BillView implements IMobileView {
    public MobileBillView(FormShowParameter parameter, Layout layout, FormView parent) {
        super(parameter, layout, parent);
    }
}
