// Stand-in for the host platform: a date property.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
    public DateProp(String name) {
        super(name);
    }
}
