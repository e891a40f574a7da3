// Stand-in for the host platform: an element (field, entry) of an entity's metadata.
package kd.bos.metadata.entity;

public class EntityItem<T> {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
