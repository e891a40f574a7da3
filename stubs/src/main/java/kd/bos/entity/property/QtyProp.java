// Stand-in for the host platform: a quantity property; its unit is held in another property.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class QtyProp extends FieldProp {
    private final String relatedUnit;

    public QtyProp(String name, String relatedUnit) {
        super(name, BigDecimal.class);
        this.relatedUnit = relatedUnit;
    }

    public String getRelatedUnit() {
        return relatedUnit;
    }
}
