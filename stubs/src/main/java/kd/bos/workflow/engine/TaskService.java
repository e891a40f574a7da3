// Stand-in for the workflow engine: tasks of the task centre (wf_task to handle, wf_hitaskinst handled;
// the rows of "toApply" are the user's running process instances, wf_execution).
package kd.bos.workflow.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.host.Store;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFEngineException;

public class TaskService {
    public TaskInfo findTaskByIdAndType(Long taskId, String type) {
        if ("toHandle".equals(type)) {
            return Store.toBean(Store.find("wf_task", taskId), TaskEntityImpl.class);
        }
        return Store.toBean(Store.find("wf_hitaskinst", taskId), HistoricTaskInstanceEntityImpl.class);
    }

    /** The bill behind a task: entity number, business key, form keys, bill type and process. */
    public Map<String, String> getBillForTaskCenter(Long taskId, String type) {
        DynamicObject task = Store.find("toHandle".equals(type) ? "wf_task" : "toApply".equals(type) ? "wf_execution" : "wf_hitaskinst", taskId);
        if (task == null) {
            return null;
        }
        Map<String, String> bill = new HashMap<>();
        bill.put("entitynumber", task.getString("entityNumber"));
        bill.put("businesskey", task.getString("businessKey"));
        bill.put("formkey", task.getString("formKey"));
        bill.put("formkeyview", task.getString("formKeyView"));
        bill.put("billtype", task.getString("billType"));
        bill.put("processinstanceid", task.getString("processInstanceId"));
        bill.put("taskDefinitionKey", task.getString("taskDefinitionKey"));
        bill.put("processtype", task.getString("processType"));
        return bill;
    }

    /** The bill that a manual draw of the task creates (the task's targetEntityNumber). */
    public Map<String, Object> getTargetEntityInfoByTaskId(Long taskId) {
        DynamicObject task = Store.find("wf_task", taskId);
        Map<String, Object> info = new HashMap<>();
        info.put("entityNumber", task == null ? null : task.getString("targetEntityNumber"));
        return info;
    }

    public ConvertOpParameter buildConvertOpParameter(List<Long> taskIds) {
        for (Long taskId : taskIds) {
            if (Store.find("wf_task", taskId) == null) {
                throw new WFEngineException(String.format("任务[%s]不存在。", taskId));
            }
        }
        ConvertOpParameter parameter = new ConvertOpParameter();
        parameter.setTaskIds(taskIds);
        return parameter;
    }
}
