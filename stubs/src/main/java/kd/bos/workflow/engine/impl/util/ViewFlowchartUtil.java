// Stand-in for the workflow engine: facts about an instance for the flowchart, read from wf_execution.
package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ViewFlowchartUtil {
    public static boolean isAutoTestVersion(Long procInstId) {
        DynamicObject row = Store.find("wf_execution", procInstId);
        return row != null && row.getBoolean("autotest");
    }

    public static String getWorkFlowType(Long procInstId) {
        DynamicObject row = Store.find("wf_execution", procInstId);
        return row == null ? null : row.getString("processType");
    }
}
