package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;

/**
 * Plug-in of the mobile page where a task is dealt with (its decision and next persons). For a decision
 * (approve, reject, forceReject) the page shows the nodes the decision leads to with their persons in the
 * entry entryentity_nextnode; the approver may pick other persons for a node and take the change back. The
 * approval pages open it with the decision ("name_and_number_and_type") and the task's ids as custom params.
 */
public class ApprovalDealPageMobilePluginNew extends ApprovalPluginNew {

    /** 下一节点分录 */
    private static final String ENTRYENTITY_NEXTNODE = "entryentity_nextnode";
    /** 下一节点名称 */
    private static final String TEXTFIELD_NEXTNODE = "textfield_nextnode";
    /** 下一节点处理人名称 */
    private static final String TEXTFIELD_NEXTNODEPERSON = "textfield_nextnodeperson";
    /** 下一节点处理人值（"ids、_and_nodeId_and_isYzjVote"） */
    private static final String TEXTFIELD_NEXTNODEVALUE = "textfield_nextnodevalue";
    /** 选择处理人 */
    private static final String IMAGEAP_SHOWCHOOSEPAGE = "imageap_showchoosepage";
    /** 撤回处理人变更 */
    private static final String BTNRECALL = "btnrecall";
    /** 工具栏 */
    private static final String MTOOLBARAP = "mtoolbarap";
    /** 加签 */
    private static final String BTNADDSIGN = "btnaddsign";
    /** 人员选择回调 */
    private static final String CHOOSEPERSONCALLBACK = "choosePersonCallBack";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(IMAGEAP_SHOWCHOOSEPAGE, BTNRECALL);
        this.addItemClickListeners(MTOOLBARAP);
    }

    /**
     * Copies the custom params into the page cache and, for a decision, shows the nodes it leads to: all next
     * nodes for an approve, the nodes a reject may go back to for a reject.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        setPageCacheData(params);
        Object decision = params.get("decision");
        String auditType = getAuditType(decision == null ? null : decision.toString());
        if ("approve".equals(auditType) || "reject".equals(auditType) || "forceReject".equals(auditType)) {
            String auditNumber = decision.toString().split("_and_")[1];
            Map<String, Object> nextUserTaskNodeMap = getNextNodeData(auditNumber, auditType, null);
            Map<String, Object> getNextNodeMap = getNextNodeEntryEntityData(nextUserTaskNodeMap, auditType, auditNumber, null);
            // A dynamic reject offers every node it may go back to; otherwise the rows are the nodes chosen.
            Object dataItems = getNextNodeMap.get("dataItems");
            showNextNodes((List<Map<String, Object>>) (dataItems != null ? dataItems : getNextNodeMap.get("nextNodeMapList")));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (IMAGEAP_SHOWCHOOSEPAGE.equals(key)) {
            showChoosePersonPage();
        } else if (BTNRECALL.equals(key)) {
            // 撤回上次的处理人变更
            showNextNodes(setChangePersonRecall());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (BTNADDSIGN.equals(evt.getItemKey())) {
            showAddSignPageMobile();
        }
    }

    /**
     * The persons picked for the focused node replace its persons, unless a required person of the node is
     * missing among them (then a tip names the required persons).
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (!CHOOSEPERSONCALLBACK.equals(e.getActionId()) || !(e.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        List<Map<String, Object>> returnDataList = new ArrayList<>();
        for (ListSelectedRow row : (ListSelectedRowCollection) e.getReturnData()) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("returnDataUserId", row.getPrimaryKeyValue());
            returnData.put("returnDataUserName", row.getName());
            returnDataList.add(returnData);
        }
        if (returnDataList.isEmpty()) {
            return;
        }
        String tips = getTipsForModifyPerson(returnDataList);
        if (WfUtils.isNotEmpty(tips)) {
            getView().showTipNotification(tips);
            return;
        }
        showNextNodes(setCloseModifyPageDataItems(ENTRYENTITY_NEXTNODE, TEXTFIELD_NEXTNODEVALUE, returnDataList));
    }

    /**
     * Opens the person list for the focused node, with its persons and the required persons of the current
     * node's range selected.
     */
    private void showChoosePersonPage() {
        String taskdefinitionkey = getPageCache().get("taskdefinitionkey");
        setPageCacheForPersonRange(taskdefinitionkey);
        List<Object> selectedValues = getSelectedPersonValues(ENTRYENTITY_NEXTNODE, TEXTFIELD_NEXTNODEVALUE);
        // 有必选人员时，选人后校验必选人员是否被删除
        getPageCache().put("isShowRequiredPerson" + taskdefinitionkey, String.valueOf(
                WfUtils.isNotEmpty(getPageCache().get("btnAllowNextPerson_allow_required_list" + taskdefinitionkey))));
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_user");
        parameter.setMultiSelect(true);
        parameter.setSelectedRows(selectedValues.toArray());
        getView().showForm(ParticipantRangeUtil.getAllowPersonParameterForMob(parameter,
                new CloseCallBack(this, CHOOSEPERSONCALLBACK)));
    }

    /**
     * Shows the nodes with their persons as rows of the next-node entry and keeps them in the cache as
     * "dataItems"; the recall button shows while a change can be taken back.
     */
    private void showNextNodes(List<Map<String, Object>> dataItems) {
        List<Map<String, Object>> items = dataItems == null ? new ArrayList<>() : dataItems;
        getPageCache().put("dataItems", SerializationUtils.toJsonString(items));
        getModel().deleteEntryData(ENTRYENTITY_NEXTNODE);
        for (Map<String, Object> item : items) {
            int row = getModel().createNewEntryRow(ENTRYENTITY_NEXTNODE);
            getModel().setValue(TEXTFIELD_NEXTNODE, item.get("nextNodeText"), row);
            getModel().setValue(TEXTFIELD_NEXTNODEPERSON, item.get("nextDealPersonText"), row);
            getModel().setValue(TEXTFIELD_NEXTNODEVALUE, item.get("nextDealPersonValue"), row);
        }
        getView().setVisible(Boolean.parseBoolean(getPageCache().get("isShowRecall")), BTNRECALL);
    }

    /** The next nodes and the persons chosen for them on this page, from its cache. */
    public List<Map<String, Object>> buildDateItem() {
        return getCachedDataItems();
    }
}
