// Stand-in for the host platform: the metadata of a field's control (its field, how the value and the title show,
// whether a change tells the server at once); its server control is the field's editor.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {
    private Field<?> field;
    private boolean noDisplayScaleZero;
    private String displayFormatString;
    private Boolean fireUpdEvt;
    private String fieldTextAlign;
    private Boolean showTitle;
    private int fieldFontSize;
    private String fieldForeColor;
    private LocaleString labelWidth;

    public void setField(Field<?> field) {
        this.field = field;
    }

    public boolean isNoDisplayScaleZero() {
        return noDisplayScaleZero;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setFieldFontSize(int fieldFontSize) {
        this.fieldFontSize = fieldFontSize;
    }

    public void setFieldForeColor(String fieldForeColor) {
        this.fieldForeColor = fieldForeColor;
    }

    public void setLabelWidth(LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        put(control, "field", field == null ? null : field.getKey());
        put(control, "noDisplayScaleZero", noDisplayScaleZero ? Boolean.TRUE : null);
        put(control, "displayFormatString", displayFormatString);
        put(control, "fireUpdEvt", fireUpdEvt);
        put(control, "fieldTextAlign", fieldTextAlign);
        put(control, "showTitle", showTitle);
        put(control, "fieldFontSize", fieldFontSize == 0 ? null : fieldFontSize);
        put(control, "fieldForeColor", fieldForeColor);
        put(control, "labelWidth", labelWidth == null ? null : labelWidth.getLocaleValue());
        return control;
    }

    /** The editor of the field. */
    @Override
    public Control buildRuntimeControl() {
        // This stub always gives a plain FieldEdit whatever the field's type, while the platform
        // builds the editor that matches the field.
        return keyed(new FieldEdit());
    }
}
