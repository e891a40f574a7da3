// Stand-in for the host platform: a column of a list, with the tips shown at its header and what a list
// plug-in sets when it builds the grid's columns (caption, field, key, width, link, visibility, ...).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;

/**
 * Holds a list column's settings as plain fields, each setter storing its value for the matching
 * getter; visible starts at 15 until setVisible changes it, and className can be set but has no
 * getter.
 */
public class ListColumn implements IListColumn {
    private Tips ctlTips;
    private LocaleString caption;
    private String className;
    private String entityName;
    private String fieldName;
    private String key;
    private String listFieldKey;
    private int seq;
    private LocaleString width;
    private String parentViewKey;
    private boolean blankFieldCanOrderAndFilter;
    private boolean hyperlink;
    private int visible = 15;
    private boolean columnOrderAndFilter;

    public Tips getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public String getParentViewKey() {
        return parentViewKey;
    }

    @Override
    public void setParentViewKey(String parentViewKey) {
        this.parentViewKey = parentViewKey;
    }

    public boolean isBlankFieldCanOrderAndFilter() {
        return blankFieldCanOrderAndFilter;
    }

    @Override
    public void setBlankFieldCanOrderAndFilter(boolean blankFieldCanOrderAndFilter) {
        this.blankFieldCanOrderAndFilter = blankFieldCanOrderAndFilter;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public boolean isColumnOrderAndFilter() {
        return columnOrderAndFilter;
    }

    @Override
    public void setColumnOrderAndFilter(boolean columnOrderAndFilter) {
        this.columnOrderAndFilter = columnOrderAndFilter;
    }
}
