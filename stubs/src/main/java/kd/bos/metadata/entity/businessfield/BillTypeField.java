// Stand-in for the host platform: a bill type field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BillTypeField extends Field<Object> {
}
