// Stand-in for the host platform: a large text field and its editing mode ("largeText" for the large editor).
package kd.bos.metadata.entity.commonfield;

public class LargeTextField extends Field<Object> {
    private String editingMode;

    public String getEditingMode() {
        return editingMode;
    }

    public void setEditingMode(String editingMode) {
        this.editingMode = editingMode;
    }
}
