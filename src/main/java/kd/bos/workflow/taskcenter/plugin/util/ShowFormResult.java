package kd.bos.workflow.taskcenter.plugin.util;

import kd.bos.form.FormShowParameter;

/**
 * What building the show parameter of a task's bill gave: the parameter, or why there is none.
 */
public class ShowFormResult {

    private final FormShowParameter parameter;

    private final String errorMsg;

    private ShowFormResult(FormShowParameter parameter, String errorMsg) {
        this.parameter = parameter;
        this.errorMsg = errorMsg;
    }

    static ShowFormResult success(FormShowParameter parameter) {
        return new ShowFormResult(parameter, null);
    }

    static ShowFormResult fail(String errorMsg) {
        return new ShowFormResult(null, errorMsg);
    }

    public boolean isSuccess() {
        return null != parameter;
    }

    /**
     * The show parameter of the bill; null on failure.
     */
    public FormShowParameter getParameter() {
        return parameter;
    }

    /**
     * Why the bill cannot be shown; null on success.
     */
    public String getErrorMsg() {
        return errorMsg;
    }
}
