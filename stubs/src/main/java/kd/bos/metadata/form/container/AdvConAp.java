// Stand-in for the host platform: the metadata of an advanced container (a titled, collapsible panel) built at
// run time.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;

public class AdvConAp extends ContainerAp<Container> {
    private static final long serialVersionUID = 1L;

    public void setCollapsible(boolean collapsible) {
        put("collapsible", collapsible);
    }
}
