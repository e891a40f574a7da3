package kd.bos.workflow.design.plugin.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A property that the nodes of a domain model share and that can be set on many processes at once:
 * its display name, its group and key inside a node's properties, and the stencil types of the nodes
 * that have it.
 */
public class ShareConfig {

    private String propertyName;
    private String group;
    private String property;
    private List<String> stencilTypes = new ArrayList<>();

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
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
