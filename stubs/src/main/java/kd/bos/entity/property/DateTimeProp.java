// Stand-in for the host platform: a date-time property, whose time zone may follow an organisation property.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {
    private String relateOrg;

    public DateTimeProp(String name) {
        super(name, Date.class);
    }

    /** The organisation property whose time zone the value follows, or null. */
    public String getRelateOrg() {
        return relateOrg;
    }

    public void setRelateOrg(String relateOrg) {
        this.relateOrg = relateOrg;
    }
}
