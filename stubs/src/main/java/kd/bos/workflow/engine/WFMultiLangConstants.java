// Stand-in for the workflow engine: shared texts.
package kd.bos.workflow.engine;

import kd.bos.dataentity.resource.ResManager;

public class WFMultiLangConstants {
    public static String getBillNotExistTip() {
        return ResManager.loadKDString("单据不存在或已被删除。", "WFMultiLangConstants_1", "bos-wf-engine");
    }
}
