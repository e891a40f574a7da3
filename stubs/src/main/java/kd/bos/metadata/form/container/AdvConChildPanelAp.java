// Stand-in for the host platform: the metadata of the content panel of an advanced container.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;

public class AdvConChildPanelAp extends ContainerAp<Container> {
    private static final long serialVersionUID = 1L;

    public void setLazyLoad(boolean lazyLoad) {
        put("lazyLoad", lazyLoad);
    }
}
