// Stand-in for the workflow engine: a cell of the designer's diagram as the client sends it (JSON): its id
// (resourceId), stencil {id}, properties, and for an edge its source and target cell ids; parent is the
// container (a lane, for example) that holds the cell.
package kd.bos.workflow.bpmn.graph.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class GraphCell {
    private String resourceId;
    private Stencil stencil = new Stencil();
    private Map<String, Object> properties = new LinkedHashMap<>();
    private String source;
    private String target;
    private String parent;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public Stencil getStencil() {
        return stencil;
    }

    public void setStencil(Stencil stencil) {
        this.stencil = stencil;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    /** The kind of a cell (UserTask, SequenceFlow, Lane, ...). */
    public static class Stencil {
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
