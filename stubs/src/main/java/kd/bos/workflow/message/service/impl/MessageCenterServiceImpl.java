// Stand-in for the workflow engine: the message center's service for business tasks (wf_task rows with
// bizTask true), transferred as the engine transfers to-do tasks.
package kd.bos.workflow.message.service.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.Store;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.operation.TransferOperationParam;

public class MessageCenterServiceImpl {
    /** Transfers the business tasks to the transferer; one result per task and the summary as validateMsg. */
    public BatchOperateResult transferBizTask(TransferOperationParam param) {
        Store.log("transferBizTask", param.getTaskIds(), param.getOperaterId(), param.getTransfererId(),
                param.getTransferOpinion() == null ? null : param.getTransferOpinion().getLocaleValue(), param.getTransferSubscribe());
        BatchOperateResult result = new BatchOperateResult();
        for (Long taskId : param.getTaskIds()) {
            String failure = TaskService.transfer(taskId, param.getOperaterId(), param.getTransfererId(), param.getTransferOpinion());
            result.addOperateResult(new OperateResult(taskId, failure == null ? "success" : "failed", failure));
        }
        result.setValidateMsg(String.format(ResManager.loadKDString("共“%1$s”%2$s条任务，成功%3$s条，失败%4$s条。", "TasksTransferCmd_1", "bos-wf-engine"),
                WfConfigurationUtil.getTransferName(), param.getTaskIds().size(), result.getSucessCount(), result.getFailedCount()));
        return result;
    }
}
