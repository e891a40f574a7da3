// Stand-in for the workflow engine: one property that a batch setting applies (value, the property's
// group and key, and the stencil types of the nodes it applies to).
package kd.bos.workflow.engine.management.batchsetting;

import java.util.ArrayList;
import java.util.List;

public class BatchSettingProperty {
    private boolean value;
    private String group;
    private String property;
    private List<String> stencilTypes = new ArrayList<>();

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public List<String> getStencilTypes() {
        return stencilTypes;
    }

    public void setStencilTypes(List<String> stencilTypes) {
        this.stencilTypes = stencilTypes;
    }
}
