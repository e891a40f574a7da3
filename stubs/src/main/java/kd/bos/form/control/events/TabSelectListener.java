// Stand-in for the host platform: hears the selections of tab pages.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
