// Stand-in for the host platform: a list column of a combo field, shown as its items' texts.
package kd.bos.list;

public class ComboListColumn extends ListColumn {
    private int showStyle;
    private String textAlign;

    public int getShowStyle() {
        return showStyle;
    }

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
