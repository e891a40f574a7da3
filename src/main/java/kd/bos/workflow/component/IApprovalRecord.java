package kd.bos.workflow.component;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

/**
 * The approval-record control as form plug-ins fill it: by the bill, by ready groups or by plain maps.
 */
public interface IApprovalRecord {

    /**
     * Loads and shows the records of the bill with this business key.
     */
    void setBusinessKey(String businessKey);

    /**
     * Shows these node groups; null shows none.
     */
    void setArData(List<IApprovalRecordGroup> arData);

    /**
     * Shows node groups given as plain maps (group, groupDecisionType, children); null is ignored.
     */
    void setData(List<Map<String, Object>> data);
}
