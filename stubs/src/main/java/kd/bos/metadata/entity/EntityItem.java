// Stand-in for the host platform: an element (field, entry) of an entity's metadata: its id, key, name and the id
// of the entry that holds it (none for the head).
package kd.bos.metadata.entity;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class EntityItem<T> {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    /** The name: a map of texts by language, or a text in the session's language. */
    @SuppressWarnings("unchecked")
    public void setName(Object name) {
        this.name = name == null ? null : name instanceof Map ? LocaleString.fromMap((Map<String, String>) name) : new LocaleString(name.toString());
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
