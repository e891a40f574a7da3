// Stand-in for the host platform: the grid of a list form, under which the list's columns hang.
package kd.bos.list;

import kd.bos.form.container.Container;

public class ListGridView extends Container {
}
