// Stand-in for the host platform: a listener of entry-row clicks (the project only implements it).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
