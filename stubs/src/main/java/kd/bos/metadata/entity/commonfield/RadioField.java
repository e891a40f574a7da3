// Stand-in for the host platform: a radio field of a group of radios.
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field<Object> {
    private String group;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
