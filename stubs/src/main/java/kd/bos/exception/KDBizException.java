// Stand-in for the host platform: a business error with a plain message.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;
    private static final ErrorCode MESSAGE = new ErrorCode("bos.bizError", "%s");

    public KDBizException(String message) {
        super(MESSAGE, message);
    }
}
