// Stand-in for the host platform: the editor of a base-data property field: it shows a property (refDisplayProp)
// of the row that a base-data field of the same row (refBasedataProp) refers to. Both come from the layout's
// control settings; a text set on it is recorded under "texts".
package kd.bos.form.field;

import kd.bos.host.Record;

public class BasedataPropEdit extends FieldEdit {
    private String refBasedataProp;
    private String refDisplayProp;

    public String getRefBasedataProp() {
        return refBasedataProp;
    }

    public void setRefBasedataProp(String refBasedataProp) {
        this.refBasedataProp = refBasedataProp;
    }

    public String getRefDisplayProp() {
        return refDisplayProp;
    }

    public void setRefDisplayProp(String refDisplayProp) {
        this.refDisplayProp = refDisplayProp;
    }

    public void setText(String text) {
        Record.of(getView()).put("texts", getKey(), text);
    }
}
