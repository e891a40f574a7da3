// Stand-in for the host platform: a single-line text property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        super(null, String.class);
    }

    public TextProp(String name) {
        super(name, String.class);
    }
}
