// Stand-in for the host platform: the actions a view sends to the client.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object args);

    void addAction(String action, Object args, String callBack);

    /** Calls a method of the control's client side. */
    void invokeControlMethod(String key, String method, Object... args);
}
