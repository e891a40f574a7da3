// Stand-in for the host platform: hears clicks on toolbar items.
package kd.bos.form.control.events;

public interface ItemClickListener {
    /** Before the click; a listener may cancel it. */
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    void itemClick(ItemClickEvent evt);
}
