package kd.bos.workflow.design.plugin.model;

/**
 * A stencil type on the palette of a designer: its type (id), the name and image the palette shows,
 * the palette category it is grouped under, its base type (the domain it belongs to, e.g. "bizflow")
 * and whether the palette shows it.
 */
public class StencilConfig {

    private String id;
    private String name;
    private String image;
    private String category;
    private String baseType;
    private boolean visible = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getBaseType() {
        return baseType;
    }

    public void setBaseType(String baseType) {
        this.baseType = baseType;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
