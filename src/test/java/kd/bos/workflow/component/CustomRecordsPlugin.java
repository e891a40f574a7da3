/*
 * Supplies approval records from outside the engine for a test that names this class in
 * workflow.customApprovalRecordClass. execute builds one group holding one item whose message
 * embeds the business key, so the test can see which key was passed.
 */
package kd.bos.workflow.component;

import java.util.Collections;
import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;

/**
 * A customer's approval-record class (config workflow.customApprovalRecordClass) for the tests: one group
 * from an outside system per bill.
 */
public class CustomRecordsPlugin {

    public List<IApprovalRecordGroup> execute(String businessKey) {
        ApprovalRecordItem item = new ApprovalRecordItem();
        item.setAssignee("外部审批人");
        item.setMessage("bill " + businessKey);
        ApprovalRecordGroup group = new ApprovalRecordGroup();
        group.setGroup("外部系统");
        // Collections.singletonList makes both lists immutable, one group holding one item.
        group.setChildren(Collections.<IApprovalRecordItem>singletonList(item));
        return Collections.<IApprovalRecordGroup>singletonList(group);
    }
}
