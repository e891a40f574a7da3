// Stand-in for the host platform: an amount property; its currency is the value of another property of the row
// (the control property).
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    private final String controlPropName;

    public AmountProp(String name, String controlPropName) {
        super(name);
        this.controlPropName = controlPropName;
    }

    /** The property that holds the amount's currency. */
    public String getControlPropName() {
        return controlPropName;
    }
}
