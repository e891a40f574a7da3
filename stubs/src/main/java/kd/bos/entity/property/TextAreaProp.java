// Stand-in for the host platform: a multi-line (large) text property.
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {
    public TextAreaProp(String name) {
        super(name);
    }
}
