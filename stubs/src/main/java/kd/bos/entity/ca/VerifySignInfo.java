// Stand-in for the host platform: the outcome of checking a bill's signature.
package kd.bos.entity.ca;

public class VerifySignInfo {
    private final boolean success;
    private final String message;

    public VerifySignInfo(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
