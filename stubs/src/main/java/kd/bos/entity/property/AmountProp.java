// Stand-in for the host platform: an amount property; its currency is held in another property (its control property).
package kd.bos.entity.property;

import java.math.BigDecimal;

public class AmountProp extends FieldProp {
    private final String controlPropName;

    public AmountProp(String name, String controlPropName) {
        super(name, BigDecimal.class);
        this.controlPropName = controlPropName;
    }

    /** The currency property, or null. */
    public String getControlPropName() {
        return controlPropName;
    }
}
