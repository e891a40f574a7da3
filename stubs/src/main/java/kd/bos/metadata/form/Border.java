// Stand-in for the host platform: the borders of a control ("<width>_<line>_<colour>" per side).
package kd.bos.metadata.form;

public class Border {
    private String top;
    private String bottom;
    private String left;
    private String right;

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }
}
