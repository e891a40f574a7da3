// Stand-in for the host platform: an amount field and its currency field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class AmountField extends Field<Object> {
    private String currencyFieldId;
    private Field<?> controlField;

    public String getCurrencyFieldId() {
        return currencyFieldId;
    }

    public void setCurrencyFieldId(String currencyFieldId) {
        this.currencyFieldId = currencyFieldId;
    }

    /** The currency field (the field of currencyFieldId), linked when the metadata is read. */
    public Field<?> getControlField() {
        return controlField;
    }

    public void setControlField(Field<?> controlField) {
        this.controlField = controlField;
    }
}
