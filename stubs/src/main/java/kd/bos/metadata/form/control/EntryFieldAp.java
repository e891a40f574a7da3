// Stand-in for the host platform: the metadata of a column of an entry grid.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
