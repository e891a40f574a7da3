// Stand-in for the host platform: a quantity property; its unit is the value of another property of the row (the
// control property).
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
    private final String controlPropName;

    public QtyProp(String name, String controlPropName) {
        super(name);
        this.controlPropName = controlPropName;
    }

    /** The property that holds the quantity's unit. */
    public String getControlPropName() {
        return controlPropName;
    }

    public String getRelatedUnit() {
        return controlPropName;
    }
}
