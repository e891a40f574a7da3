// Stand-in for the host platform: the type of a data object.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
}
