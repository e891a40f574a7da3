/*
 * Fills the approval record control of a mobile page with a process's approval history. It reads a
 * JSON MobileApprovalRecordParam from the "param" custom parameter and passes its display flags
 * and chat-app parameters to the control. It then queries the record groups for the business key
 * and entity. On PC, or when the configuration sorts records in descending order, it reverses the
 * groups and their children, and signature image URLs are processed in both cases before the
 * groups are bound to the control.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.taskcenter.plugin.entity.ApprovalRecordParam;
import kd.bos.workflow.taskcenter.plugin.entity.MobileApprovalRecordParam;
import kd.bos.workflow.taskcenter.plugin.entity.YzjParam;

public class MobileApprovalRecordPlugin extends AbstractWorkflowPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        MobileApprovalRecordParam param = getParam();
        ApprovalRecord approvalRecord = (ApprovalRecord) getControl("approvalrecordap");
        ApprovalRecordParam approvalRecordParam = param.getApprovalRecordParam();

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("pageId", approvalRecordParam.getPageId());
        paramMap.put("procInstId", approvalRecordParam.getProcInstId());
        paramMap.put("approvalIsNew", approvalRecordParam.getApprovalIsNew());
        // isPC is passed to the control as a string, while the other flags are passed as they are.
        paramMap.put("isPC", String.valueOf(approvalRecordParam.getIsPC()));
        paramMap.put("hideMoreChat", approvalRecordParam.getHideMoreChat());
        paramMap.put("hideChat", approvalRecordParam.getHideChat());
        paramMap.put("isDDOrQYWX", approvalRecordParam.getIsDDOrQYWX());
        // This page always asks the control to show the full approval record.
        paramMap.put("showAllApprovalRecord", true);
        approvalRecord.setParameters(paramMap);

        YzjParam yzjParam = param.getYzjParam();
        approvalRecord.setYzjParameter(yzjParam.getBillId(), yzjParam.getFeatureCode(), yzjParam.getScene());
        //审批轨迹数据赋值
        List<IApprovalRecordGroup> groups = getTaskService().queryApprovalRecord(param.getBusinessKey(), param.getEntityNumber(), true);

        //重排审批轨迹
        if (approvalRecordParam.getIsPC() || WfConfigurationUtil.getRecordSortDesc()) {
            // Reversal is applied at two levels: groups [A, B, C] become [C, B, A], and each group
            // with more than one child has its children reversed too.
            Collections.reverse(groups);
            for (IApprovalRecordGroup item : groups) {
                List<IApprovalRecordItem> children = item.getChildren();
                if (children != null && children.size() > 1) {
                    Collections.reverse(children);
                }
                // Signature URLs are handled after the reordering, on the same children lists the
                // control will display.
                SignatureUtils.handleApprovalRecordSignatureUrl(children);
            }
        } else {
            // In ascending order the groups keep their queried order, and only the signature URLs
            // are processed.
            groups.forEach(t -> {
                SignatureUtils.handleApprovalRecordSignatureUrl(t.getChildren());
            });
        }
        approvalRecord.setArData(groups);

    }

    /**
     * Sets the user id of an ApprovalRecordItem to -1 only when its group decision type is "wait";
     * other item types and decision types are left unchanged.
     */
    private void hideArrow(IApprovalRecordItem item) {
        if (!(item instanceof ApprovalRecordItem)) {
            return;
        }
        ApprovalRecordItem recordItem = (ApprovalRecordItem) item;
        String groupDecisionType = recordItem.getGroupDecisionType();
        if (!"wait".equals(groupDecisionType)) {
            return;
        }
        item.setUserId(-1L);
    }


    /**
     * A blank parameter yields a default-constructed MobileApprovalRecordParam instead of a JSON
     * parse error.
     */
    private MobileApprovalRecordParam getParam() {
        String param = (String) this.getView().getFormShowParameter().getCustomParam("param");
        if (StringUtils.isBlank(param)) {
            return new MobileApprovalRecordParam();
        }
        return SerializationUtils.fromJsonString(param, MobileApprovalRecordParam.class);
    }
}
