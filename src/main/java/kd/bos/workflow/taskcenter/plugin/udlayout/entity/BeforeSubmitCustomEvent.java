package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import java.util.Map;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;

/**
 * Custom event fired before a chosen decision is submitted, so that extension plug-ins can check
 * it: they may change the variables to submit, or cancel with a message that the page shows.
 */
public class BeforeSubmitCustomEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> variables;

    private final String scene;

    private final DecisionOption decisionOption;

    private final FlowElement flowElement;

    private final TaskHandleContext taskHandleContext;

    private boolean cancel;

    private String verifyInformation;

    public BeforeSubmitCustomEvent(Object source, String key, String eventName, String eventArgs,
            Map<String, Object> variables, String scene, DecisionOption decisionOption, FlowElement flowElement,
            TaskHandleContext taskHandleContext) {
        super(source, key, eventName, eventArgs);
        this.variables = variables;
        this.scene = scene;
        this.decisionOption = decisionOption;
        this.flowElement = flowElement;
        this.taskHandleContext = taskHandleContext;
    }

    /**
     * The variables to submit; handlers may change them or set others.
     */
    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }

    /**
     * Where the submit comes from; may be null.
     */
    public String getScene() {
        return scene;
    }

    /**
     * The chosen decision.
     */
    public DecisionOption getDecisionOption() {
        return decisionOption;
    }

    /**
     * The node of the task.
     */
    public FlowElement getFlowElement() {
        return flowElement;
    }

    /**
     * The context of the task; may be null.
     */
    public TaskHandleContext getTaskHandleContext() {
        return taskHandleContext;
    }

    /**
     * True when a handler stops the submit.
     */
    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * The message a handler gives for stopping the submit.
     */
    public String getVerifyInformation() {
        return verifyInformation;
    }

    public void setVerifyInformation(String verifyInformation) {
        this.verifyInformation = verifyInformation;
    }
}
