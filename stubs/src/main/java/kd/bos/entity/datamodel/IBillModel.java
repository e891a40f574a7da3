// Stand-in for the host platform: the data model of a bill form.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    /** The primary key of the bill; 0 while it is not saved. */
    Object getPKValue();
}
