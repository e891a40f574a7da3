package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Helpers of the user-designed approval pages.
 */
public class ApprovalPageUDUtil {

    /**
     * The entry of the next nodes: one row per node, its id and its text.
     */
    public static final String ENTRYENTITY_NEXTNODE = "entryentity_nextnode";

    private ApprovalPageUDUtil() {
    }

    /**
     * The nodes a reject may go back to, from the engine's next-node maps (the element under
     * "nextNode"); a map without a node (no node found) gives none.
     */
    public static List<SelectNodesModel> getRejectPreNode(List<Map<String, Object>> nextNodeList) {
        List<SelectNodesModel> nodes = new ArrayList<>();
        for (Map<String, Object> nextNode : nextNodeList == null ? new ArrayList<Map<String, Object>>() : nextNodeList) {
            if (nextNode.get("nextNode") instanceof FlowElement) {
                FlowElement element = (FlowElement) nextNode.get("nextNode");
                SelectNodesModel node = new SelectNodesModel();
                node.setItemId(element.getId());
                node.setName(element.getName());
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Keeps the reject targets that the process instance has passed through.
     */
    public static List<SelectNodesModel> filterUnFlowThrough(List<SelectNodesModel> rejectOptions, Long processInstanceId) {
        if (rejectOptions == null || rejectOptions.isEmpty()) {
            return rejectOptions;
        }
        HistoryService historyService = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getHistoryService();
        List<String> passed = new ArrayList<>();
        for (HistoricActivityInstanceEntity activity : historyService.getHistoricActivityByProcessInstanceId(processInstanceId)) {
            passed.add(activity.getActivityId());
        }
        List<SelectNodesModel> options = new ArrayList<>();
        for (SelectNodesModel option : rejectOptions) {
            if (passed.contains(option.getItemId())) {
                options.add(option);
            }
        }
        return options;
    }

    /**
     * Fills the next-node entry with the nodes ("nextNodId", "nextNodeText"), replacing its rows.
     */
    public static void setEntryEntityForNextnode(List<Map<String, String>> nextNodeList, IDataModel model) {
        model.deleteEntryData(ENTRYENTITY_NEXTNODE);
        for (Map<String, String> nextNode : nextNodeList == null ? new ArrayList<Map<String, String>>() : nextNodeList) {
            int row = model.createNewEntryRow(ENTRYENTITY_NEXTNODE);
            model.setValue("nextnodeid", nextNode.get("nextNodId"), row);
            model.setValue("nextnodetext", nextNode.get("nextNodeText"), row);
        }
    }
}
