// Stand-in for the host platform: the configuration of a form (its plug-ins and its app).
package kd.bos.form;

import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {
    private final List<Plugin> plugins;
    private final String bizAppNumber;
    private String modelType;
    private String entityTypeId;

    public FormConfig(List<Plugin> plugins, String bizAppNumber) {
        this.plugins = plugins;
        this.bizAppNumber = bizAppNumber;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    /** The form's model type (its layout's modelType). */
    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    /** The entity the form's data belongs to. */
    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}
