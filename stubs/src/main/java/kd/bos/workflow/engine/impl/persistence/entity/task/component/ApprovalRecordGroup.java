// Stand-in for the workflow engine: one node group of an approval record (store entity wf_approvalrecord:
// processInstanceId, businessKey, the group's fields and its children).
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class ApprovalRecordGroup implements IApprovalRecordGroup {
    private List<IApprovalRecordItem> children = new ArrayList<>();
    private Long processInstanceId;
    private String activityName;
    private String group;
    private String groupDecisionType;
    private String throughRule;
    private Boolean showAutoCoordinate = Boolean.FALSE;

    @Override
    public List<IApprovalRecordItem> getChildren() {
        return children;
    }

    @JSONField(deserialize = false)
    public void setChildren(List<IApprovalRecordItem> children) {
        this.children = children;
    }

    /** The children of a stored group (its row's "children"), read as entries. */
    @JSONField(name = "children")
    public void setChildItems(List<ApprovalRecordItem> children) {
        this.children = new ArrayList<>(children);
    }

    /** The process instance whose record the group is. */
    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    @Override
    public String getGroupDecisionType() {
        return groupDecisionType;
    }

    public void setGroupDecisionType(String groupDecisionType) {
        this.groupDecisionType = groupDecisionType;
    }

    @Override
    public String getThroughRule() {
        return throughRule;
    }

    public void setThroughRule(String throughRule) {
        this.throughRule = throughRule;
    }

    /** True when the node's automatic coordination records can be shown. */
    public Boolean getShowAutoCoordinate() {
        return showAutoCoordinate;
    }

    public void setShowAutoCoordinate(Boolean showAutoCoordinate) {
        this.showAutoCoordinate = showAutoCoordinate;
    }

    /** The name of the node group. */
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
