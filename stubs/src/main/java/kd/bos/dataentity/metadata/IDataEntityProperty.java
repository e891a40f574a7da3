// Stand-in for the host platform: a property (field or entry) of a form's data model.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** The name of the field that users see. */
    default LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    /** The type that holds the property: the entity, or the entry the field belongs to. */
    default IDataEntityType getParent() {
        return null;
    }

    /** A copy of the property, to be added to another type. */
    Object clone() throws CloneNotSupportedException;
}
