// Stand-in for the host platform: the in-memory view of a (non-bill) form on a mobile client.
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.host.Layout;

public class MobileFormView extends FormView implements IMobileView {
    public MobileFormView(FormShowParameter parameter, Layout layout, FormView parent) {
        super(parameter, layout, parent);
    }
}
