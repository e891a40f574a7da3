// Stand-in for the host platform: a multi-language text property.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    private final boolean mustInput;

    public MuliLangTextProp(String name, boolean mustInput) {
        super(name);
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
