// Stand-in for the host platform: the field rules of a user on an entity.
package kd.bos.permission.api;

import java.util.HashSet;
import java.util.Set;

public class FieldControlRule {
    private final Set<String> canNotReadFields = new HashSet<>();

    /** The fields the user may not read. */
    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }
}
