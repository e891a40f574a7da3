package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.Map;

/**
 * Extension point of the approval pages. Extensions are registered under this interface's name plus
 * "." plus the method name, and each method is called by its name.
 */
public interface IApprovalSubPlugin {

    /**
     * Whether the page closes after the task was submitted. The custom params hold the page's params
     * and, under "formView", the page's view.
     */
    default boolean executeClosePageAfterSubmitTask(boolean isPCShow, Map<String, Object> customParams) {
        return false;
    }
}
