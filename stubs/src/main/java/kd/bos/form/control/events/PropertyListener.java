// Stand-in for the host platform: hears the property-button clicks of a designer control.
package kd.bos.form.control.events;

public interface PropertyListener {
    void click(PropertyEvent e);
}
