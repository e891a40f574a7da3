// Stand-in for the host platform: a property (field or entry) of a form's data model.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** A copy of the property, to be added to another type. */
    Object clone() throws CloneNotSupportedException;
}
