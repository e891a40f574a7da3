// Stand-in for the host platform: the type of the rows of an entry (its name is the entry's key).
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name, null);
    }
}
