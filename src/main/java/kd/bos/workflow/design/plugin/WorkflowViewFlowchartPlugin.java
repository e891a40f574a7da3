package kd.bos.workflow.design.plugin;

/**
 * Plug-in of the flowchart page of a process instance.
 */
public class WorkflowViewFlowchartPlugin extends AbstractWorkflowPlugin {

    /**
     * Reloads the page after the instance changed, for example after a suspend.
     */
    public void refreshPage() {
        this.getView().updateView();
    }
}
