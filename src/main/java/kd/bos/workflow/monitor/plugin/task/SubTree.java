package kd.bos.workflow.monitor.plugin.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * A process instance in the tree of a batch force-terminate: its sub-process instances of the same
 * batch hang under it.
 */
public class SubTree {

    private Long instanceId;
    private Long superExecutionId;
    private Long superInstanceId;
    private Long rooInstanceId;
    private final List<SubTree> children = new ArrayList<>();

    /**
     * The node of a process instance. A top-level instance is its own root.
     */
    public static SubTree fromEntity(ExecutionEntity entity) {
        SubTree node = new SubTree();
        node.instanceId = entity.getId();
        node.superExecutionId = entity.getSuperExecutionId();
        node.rooInstanceId = entity.getRootProcessInstanceId() != null ? entity.getRootProcessInstanceId() : entity.getId();
        return node;
    }

    public Long getInstanceId() {
        return instanceId;
    }

    /**
     * The execution that started this instance as a sub-process; null or 0 for a top-level instance.
     */
    public Long getSuperExecutionId() {
        return superExecutionId;
    }

    /**
     * The process instance that owns the super execution.
     */
    public void setSuperInstanceId(Long superInstanceId) {
        this.superInstanceId = superInstanceId;
    }

    /**
     * The top-most process instance of this instance's tree.
     */
    public Long getRooInstanceId() {
        return rooInstanceId;
    }

    public List<SubTree> getChildren() {
        return children;
    }
}
