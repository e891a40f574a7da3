package kd.bos.workflow.taskcenter.plugin.data;

import kd.bos.workflow.design.plugin.AbstractWorkflowListPlugin;

/**
 * Base of the task-centre and process-instance lists.
 */
public class WorkflowTCDataPlugin extends AbstractWorkflowListPlugin {
}
