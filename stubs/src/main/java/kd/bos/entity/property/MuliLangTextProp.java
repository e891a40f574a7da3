// Stand-in for the host platform: a multi-language text property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends TextProp {
    private final boolean mustInput;
    private DynamicCollectionProperty localeProperty;
    private DynamicProperty localeValueProperty;

    public MuliLangTextProp() {
        this(null, false);
    }

    public MuliLangTextProp(String name, boolean mustInput) {
        super(name);
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** The rows of texts per language of the type, and the property of those rows that holds this text. */
    public void setLocaleProperty(DynamicCollectionProperty localeProperty, DynamicProperty localeValueProperty) {
        this.localeProperty = localeProperty;
        this.localeValueProperty = localeValueProperty;
    }
}
