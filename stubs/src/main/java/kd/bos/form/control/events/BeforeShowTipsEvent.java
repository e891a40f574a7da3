// Stand-in for the host platform: a control is about to show a form as its tip; listeners may give the
// form's show parameter.
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeShowTipsEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private FormShowParameter formshowParameter;

    public BeforeShowTipsEvent(Object source) {
        super(source);
    }

    /** The show parameter a listener gave; null when none did. */
    public FormShowParameter getFormshowParameter() {
        return formshowParameter;
    }
}
