// Stand-in for the workflow engine: one node group of an approval record (store entity wf_approvalrecord).
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class ApprovalRecordGroup implements IApprovalRecordGroup {
    private String group;
    private String groupDecisionType;
    private List<IApprovalRecordItem> children = new ArrayList<>();

    /** The name of the node group. */
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /** How the group decided ("wait" while it is pending). */
    public String getGroupDecisionType() {
        return groupDecisionType;
    }

    public void setGroupDecisionType(String groupDecisionType) {
        this.groupDecisionType = groupDecisionType;
    }

    @Override
    public List<IApprovalRecordItem> getChildren() {
        return children;
    }

    @JSONField(deserialize = false)
    public void setChildren(List<IApprovalRecordItem> children) {
        this.children = children;
    }

    /** The entries as a store row holds them. */
    @JSONField(name = "children")
    public void setChildRows(List<ApprovalRecordItem> rows) {
        this.children = new ArrayList<>(rows);
    }
}
