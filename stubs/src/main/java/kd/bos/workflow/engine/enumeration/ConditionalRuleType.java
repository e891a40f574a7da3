// Stand-in for the workflow engine: the kinds of condition rule that its rule editor edits.
package kd.bos.workflow.engine.enumeration;

import kd.bos.dataentity.resource.ResManager;

public enum ConditionalRuleType {
    DELEGATESETTINGRULE("委托条件"), processStartUp("流程启动条件");

    private final String typeName;

    ConditionalRuleType(String typeName) {
        this.typeName = typeName;
    }

    /** The caption of the rule kind with that name, or null. */
    public static String getTypeName(String type) {
        for (ConditionalRuleType value : values()) {
            if (value.name().equals(type)) {
                return ResManager.loadKDString(value.typeName, "ConditionalRuleType_" + value.name(), "bos-wf-engine");
            }
        }
        return null;
    }
}
