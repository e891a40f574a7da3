// Stand-in for the host platform: asks the client to sign a clear text; the answer comes back later as
// a sign callback event, so the stand-in only records the request.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class SignOperateCallback {
    private OperateOption option;
    private String callbackId;

    public SignOperateCallback() {
    }

    /** A request of the view, whose answer reaches the listener under the callback id. */
    public SignOperateCallback(kd.bos.form.IFormView view, kd.bos.form.SignCallbackLisenter listener, String signScheme,
            kd.bos.form.ClientCallback.SignClientType type, String callbackId) {
        this.callbackId = callbackId;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperationResult sign(OperationResult result, boolean clearPin) {
        Store.log("sign", result.getClearText(), clearPin, option == null ? null : option.getVariables());
        return result;
    }
}
