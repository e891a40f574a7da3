// Stand-in for the host platform: a field of an entity (also one of a type the stand-in does not model), and
// whether it must be filled (under its condition).
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    private boolean mustInput;
    private Map<String, Object> mustInputCondition;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The condition under which the field must be filled ("RuleCondition": its expression), or null. */
    public Map<String, Object> getMustInputCondition() {
        return mustInputCondition;
    }

    public void setMustInputCondition(Map<String, Object> mustInputCondition) {
        this.mustInputCondition = mustInputCondition;
    }
}
