package kd.bos.workflow.taskcenter.plugin.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * The signing data of one batch approval: which tasks need their bill signed or its signature
 * verified, which need neither, and the tasks still to submit. It travels through the page cache as
 * JSON while the client signs.
 */
public class SignInfoForBatch {

    /**
     * The entity of the bills to sign or verify.
     */
    private String entityNumber;

    /**
     * The tasks still to submit.
     */
    private List<Long> taskIds = new ArrayList<>();

    /**
     * The tasks whose bills need no signature.
     */
    private List<Long> noSignTaskIds = new ArrayList<>();

    /**
     * The tasks whose bills are to be signed: task id to business key.
     */
    private Map<String, String> signTask = new LinkedHashMap<>();

    /**
     * The tasks whose bills' signatures are to be verified: task id to business key.
     */
    private Map<String, String> verifySignTask = new LinkedHashMap<>();

    /**
     * The bills to sign or verify: business key to bill number.
     */
    private Map<String, String> businessAndBillnoMapping = new LinkedHashMap<>();

    /**
     * True when all bills to sign or verify are of one entity.
     */
    private boolean signForSameEntity = true;

    /**
     * True when no bill is to be signed or verified.
     */
    private boolean noSignTask = true;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public List<Long> getNoSignTaskIds() {
        return noSignTaskIds;
    }

    public void setNoSignTaskIds(List<Long> noSignTaskIds) {
        this.noSignTaskIds = noSignTaskIds;
    }

    public Map<String, String> getSignTask() {
        return signTask;
    }

    public void setSignTask(Map<String, String> signTask) {
        this.signTask = signTask;
    }

    public Map<String, String> getVerifySignTask() {
        return verifySignTask;
    }

    public void setVerifySignTask(Map<String, String> verifySignTask) {
        this.verifySignTask = verifySignTask;
    }

    public Map<String, String> getBusinessAndBillnoMapping() {
        return businessAndBillnoMapping;
    }

    public void setBusinessAndBillnoMapping(Map<String, String> businessAndBillnoMapping) {
        this.businessAndBillnoMapping = businessAndBillnoMapping;
    }

    public boolean isSignForSameEntity() {
        return signForSameEntity;
    }

    public void setSignForSameEntity(boolean signForSameEntity) {
        this.signForSameEntity = signForSameEntity;
    }

    public boolean isNoSignTask() {
        return noSignTask;
    }

    public void setNoSignTask(boolean noSignTask) {
        this.noSignTask = noSignTask;
    }

    /**
     * Drops a task from those to submit, e.g. when its bill's signature did not verify.
     */
    public void removeTask(Long taskId) {
        taskIds.remove(taskId);
    }

    /**
     * Drops the tasks whose signing failed: every task whose bill was to be signed (the client's
     * signing of the batch failed), each with a message "[bill number]..." added to the fail list,
     * and the tasks to verify whose bill the fail list already names.
     */
    public void removeTaskForSignFailed(List<String> failList) {
        String format = ResManager.loadKDString("[%1$s]签名失败，不能提交。", "SignInfoForBatch_1", "bos-wf-formplugin");
        for (Map.Entry<String, String> task : signTask.entrySet()) {
            if (taskIds.remove(Long.valueOf(task.getKey()))) {
                failList.add(String.format(format, businessAndBillnoMapping.get(task.getValue())));
            }
        }
        for (Map.Entry<String, String> task : verifySignTask.entrySet()) {
            String billNo = "[" + businessAndBillnoMapping.get(task.getValue()) + "]";
            if (failList.stream().anyMatch(message -> message.startsWith(billNo))) {
                taskIds.remove(Long.valueOf(task.getKey()));
            }
        }
    }
}
