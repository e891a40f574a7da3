package kd.bos.workflow.design.plugin;

import java.util.List;
import java.util.Map;

/**
 * A designer plug-in that lets the pages opened from it (the property pages of the cells) change the
 * diagram it keeps: list properties (lists of maps, e.g. the start items of a process) and object
 * properties of a cell.
 */
public interface ISupportDesignerModelChange {

    /**
     * Removes the items of the cell's list property whose idKey value is idValue.
     */
    void removeListProperty(String nodeId, String property, String idKey, String idValue);

    /**
     * Updates the item of the cell's list property whose idKey value is idValue with the key/value
     * pairs of datas (key, value, key, value, ...).
     */
    void updateListProperty(String nodeId, String property, String idKey, String idValue, String... datas);

    /**
     * The cell's list property, or null when the cell or the property is missing.
     */
    List<Map<String, Object>> getListPropertyValue(String nodeId, String property);

    /**
     * Sets a property of the cell.
     */
    void setObjectProperty(String nodeId, String property, Object value);
}
