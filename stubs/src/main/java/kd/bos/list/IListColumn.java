// Stand-in for the host platform: a column of a list's grid, as list plug-ins build it.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setParentViewKey(String parentViewKey);

    void setBlankFieldCanOrderAndFilter(boolean blankFieldCanOrderAndFilter);

    void setHyperlink(boolean hyperlink);

    /** 0 hides the column; other values are the views that show it. */
    void setVisible(int visible);

    void setColumnOrderAndFilter(boolean columnOrderAndFilter);
}
