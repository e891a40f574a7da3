package kd.bos.workflow.design.plugin.model;

import kd.bos.form.IFormView;

/**
 * One property change that the designer control sends to its client: the cell, the property's group and
 * name, the new value, and the view the change comes from (a child form of the designer, or null).
 */
public class Directive {

    private IFormView currentView;
    private String itemId;
    private String group;
    private String property;
    private Object value;

    public Directive() {
    }

    public Directive(IFormView currentView, String itemId, String group, String property, Object value) {
        this.currentView = currentView;
        this.itemId = itemId;
        this.group = group;
        this.property = property;
        this.value = value;
    }

    public IFormView getCurrentView() {
        return currentView;
    }

    public void setCurrentView(IFormView currentView) {
        this.currentView = currentView;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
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

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
