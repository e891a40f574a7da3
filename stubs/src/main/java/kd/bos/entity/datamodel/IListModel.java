// Stand-in for the host platform: the data model of a list form.
package kd.bos.entity.datamodel;

public interface IListModel {
    /** The entity whose rows the list shows. */
    String getEntityId();
}
