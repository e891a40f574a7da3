// Stand-in for the host platform: what a client method answered.
package kd.bos.form;

import java.util.Map;

public class ClientMethodResult {
    private final Boolean success;
    private final Map<Object, Object> result;

    public ClientMethodResult(Boolean success, Map<Object, Object> result) {
        this.success = success;
        this.result = result;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Map<Object, Object> getResult() {
        return result;
    }
}
