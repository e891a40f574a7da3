// Stand-in for the host platform: an amount field and its currency field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityItem;

public class AmountField extends EntityItem<Object> {
    private String currencyFieldId;

    public String getCurrencyFieldId() {
        return currencyFieldId;
    }

    public void setCurrencyFieldId(String currencyFieldId) {
        this.currencyFieldId = currencyFieldId;
    }
}
