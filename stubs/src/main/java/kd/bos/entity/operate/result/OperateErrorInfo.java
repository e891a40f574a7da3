// Stand-in for the host platform: an error or validation message of an operation, with its level.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private String message;
    private ErrorLevel level;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, ErrorLevel level) {
        this.message = message;
        this.level = level;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }
}
