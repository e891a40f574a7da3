// Stand-in for the host platform: a field referring to another bill.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class RefBillField extends Field<Object> {
}
