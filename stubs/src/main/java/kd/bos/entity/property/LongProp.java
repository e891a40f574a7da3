// Stand-in for the host platform: a whole-number property (e.g. the key of a referenced row).
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        super(null, Long.class);
    }
}
