// Stand-in for the host platform: the metadata of a flex panel built at run time (its key, its layout
// properties and its items, each the metadata of a control as a map); createControl gives what the client
// gets to draw it.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;

public class FlexPanelAp extends ContainerAp<Container> {
    private static final long serialVersionUID = 1L;

    public void setAlignItems(String alignItems) {
        put("alignItems", alignItems);
    }

    public void setAlignContent(String alignContent) {
        put("alignContent", alignContent);
    }

    public void setJustifyContent(String justifyContent) {
        put("justifyContent", justifyContent);
    }

    public void setRadius(String radius) {
        put("radius", radius);
    }

    public void setBackgroundImg(String backgroundImg) {
        put("backgroundImg", backgroundImg);
    }
}
