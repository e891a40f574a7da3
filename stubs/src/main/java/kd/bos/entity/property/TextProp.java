// Stand-in for the host platform: a text property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        super(null, String.class);
    }
}
