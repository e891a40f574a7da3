// Stand-in for the host platform: the platform's general error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "下载失败：%s");
}
