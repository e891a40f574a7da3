// Stand-in for the host platform: the metadata of a label built at run time (its text is its name).
package kd.bos.metadata.form.control;

import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Label> {
    private static final long serialVersionUID = 1L;

    public void setFontSize(int fontSize) {
        put("fontSize", fontSize);
    }

    public void setFontWeight(String fontWeight) {
        put("fontWeight", fontWeight);
    }
}
