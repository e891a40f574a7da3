package kd.bos.workflow.design.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * Plug-in of the flowchart page of a business-flow instance. The instance shown is the page's model field
 * procinstid (else the request's, else the page's own). Beside the flowchart the page has a side bar
 * (summaryandapproval) with the bill summary and the approval record of a node's bill, and toolbar buttons for
 * workflow administrators that it offers while the instance runs.
 */
public class WorkflowViewBPMFlowchartPlugin extends WorkflowViewFlowchartPlugin {

    /**
     * The administrators' buttons of the toolbar.
     */
    protected static final String[] BUTTONS = {"barsuspend", "baractivate", "barabandon"};

    private static final String PROCINSTID = "procinstid";
    private static final String PANEL_SIDEBAR = "summaryandapproval";
    private static final String SCENE_CARDSUMMARY = "billRelationCardSummary";

    /**
     * The key of the approval record control that shows a node's records.
     */
    protected String approvalRecordKey = "approvalrecordap";

    /**
     * The key of the panel that shows a node's bill summary.
     */
    protected String billSummaryPanel = "billsummary";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("close".equals(evt.getItemKey())) {
            getView().close();
        }
    }

    /**
     * The flowchart of the instance in the model field procinstid (or the request's); the administrators'
     * buttons follow the instance's state.
     */
    @Override
    public Map<String, Object> getDesignerInitData(Map<String, Object> params) {
        Map<String, Object> request = new HashMap<>(params);
        Object procInstId = getModel().getValue(PROCINSTID);
        if (WfUtils.isNotEmptyString(procInstId)) {
            request.put("procInstId", procInstId.toString());
        }
        Map<String, Object> data = super.getDesignerInitData(request);
        switchButtonVisibility(Long.valueOf(data.get("procInstId").toString()));
        return data;
    }

    /**
     * Shows the administrators' buttons when the page was asked for them (page cache showAdminButtons) and the
     * instance still runs; hides them otherwise.
     */
    protected void switchButtonVisibility(Long procInstId) {
        HistoricProcessInstanceEntity procInst = getRepositoryService().findEntityById(procInstId, "wf_hiprocinst");
        boolean running = procInst != null && procInst.getEndTime() == null;
        getView().setVisible("true".equals(getPageCache().get("showAdminButtons")) && running, BUTTONS);
    }

    /**
     * Fills the side bar for a node's bill: its approval record in the control approvalRecordKey and, when its
     * entity has a card summary, that summary form in the panel billSummaryPanel (else the panel is hidden).
     *
     * @param showSidebar whether the side bar is shown as well
     */
    protected void updateBillSummaryAndApprovalRecored(String procInstId, String activityInstId, String entityNumber, String businessKey,
            boolean showSidebar) {
        ApprovalRecord record = getControl(approvalRecordKey);
        if (record != null) {
            record.setArData(getTaskService().queryApprovalRecord(businessKey, entityNumber, false, null));
        }
        QFilter[] filters = {new QFilter("billtype", "=", entityNumber), new QFilter("scene", "=", SCENE_CARDSUMMARY)};
        DynamicObject summary = WfUtils.isEmpty(entityNumber) ? null : BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg", filters);
        if (summary == null) {
            getView().setVisible(Boolean.FALSE, billSummaryPanel);
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("entityNumber", entityNumber);
            params.put("businessKey", businessKey);
            params.put("procInstId", procInstId);
            params.put("activityInstId", activityInstId);
            getView().setVisible(Boolean.TRUE, billSummaryPanel);
            showFormInContainer(summary.getString("summarytplnum"), billSummaryPanel, params);
        }
        if (showSidebar) {
            getView().setVisible(Boolean.TRUE, PANEL_SIDEBAR);
        }
    }
}
