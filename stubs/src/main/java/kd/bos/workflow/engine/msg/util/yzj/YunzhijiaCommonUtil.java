// Stand-in for the workflow engine: helpers of the Yunzhijia messages; values in links are sent encoded
// (Base64 of their UTF-8 text).
package kd.bos.workflow.engine.msg.util.yzj;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class YunzhijiaCommonUtil {
    public static String encode(String value) {
        return value == null ? null : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
