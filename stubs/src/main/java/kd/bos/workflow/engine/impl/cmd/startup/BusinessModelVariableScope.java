// Stand-in for the workflow engine: the variables of a bill for expressions: its fields by name, a
// referenced row's fields by a dotted name (customer.name).
package kd.bos.workflow.engine.impl.cmd.startup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class BusinessModelVariableScope {
    private final DynamicObject bill;

    public BusinessModelVariableScope(DynamicObject bill) {
        this.bill = bill;
    }

    /** The text of the variable, or null when the bill has no such value. */
    public String getText(String name) {
        Object value = bill;
        for (String part : name.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).get(part);
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            Object shown = ((DynamicObject) value).get("name");
            value = shown != null ? shown : ((DynamicObject) value).getPkValue();
            return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : String.valueOf(value);
        }
        return value == null ? null : value.toString();
    }
}
