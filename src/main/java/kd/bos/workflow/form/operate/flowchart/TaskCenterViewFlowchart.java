package kd.bos.workflow.form.operate.flowchart;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The flowchart from a task-centre list, whose rows are tasks rather than bills: the chart of the
 * task's process instance.
 */
public class TaskCenterViewFlowchart extends AbstractViewFlowchart {

    /** Task lists: tasks to handle and handled tasks. */
    private static final List<String> TASK_FORMS = Arrays.asList("wf_task", "wf_hitaskinst");

    private final String taskEntity;

    private TaskCenterViewFlowchart(String taskEntity) {
        this.taskEntity = taskEntity;
    }

    /**
     * A processor for a task-centre list of this bill form, or null for any other form.
     */
    public static AbstractViewFlowchart getViewFlowchartProcessor(String billFormId) {
        return TASK_FORMS.contains(billFormId) ? new TaskCenterViewFlowchart(billFormId) : null;
    }

    /**
     * Puts the task's process instance into the client param "procInstId" and returns true; a task
     * that is gone returns false.
     */
    @Override
    protected boolean setClientParam(FormShowParameter parameter, String taskId) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskId), taskEntity);
        if (task == null || task.get("processInstanceId") == null) {
            return false;
        }
        parameter.setClientParam("procInstId", task.getString("processInstanceId"));
        return true;
    }
}
