// Stand-in for the host platform: the client's answer to a sign request.
package kd.bos.form;

public class SignCallbackEvent {
    private final ClientMethodResult result;
    private final String clearText;

    public SignCallbackEvent(ClientMethodResult result, String clearText) {
        this.result = result;
        this.clearText = clearText;
    }

    public ClientMethodResult getResult() {
        return result;
    }

    public String getClearText() {
        return clearText;
    }
}
