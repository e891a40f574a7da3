// Stand-in for the host platform: a call back from the client, and the kinds of client signature.
package kd.bos.form;

public class ClientCallback {
    /** Which signature the client makes: the first one, or a second one on already signed data. */
    public enum SignClientType {
        Primary, Secondry
    }
}
