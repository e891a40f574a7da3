// Stand-in for the host platform: a plug-in that hears the client's answer to a sign request.
package kd.bos.form;

public interface SignCallbackLisenter {
    void signCallback(SignCallbackEvent evt);
}
