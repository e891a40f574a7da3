// Stand-in for the host platform: the actions a view sends to the client.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object args);

    void addAction(String action, Object args, String callBack);

    /** Calls a method of the control's client side. */
    void invokeControlMethod(String key, String method, Object... args);

    /** The state that the control's client side holds (what it last posted back). */
    Object getViewState(String key);

    /** Sets a property of a field's client side. */
    void setFieldProperty(String key, String property, Object value);
}
