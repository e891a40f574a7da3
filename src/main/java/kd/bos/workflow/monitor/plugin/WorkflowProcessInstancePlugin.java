/*
 * Drives the administrator list page for process instances. It limits the list to audit-flow
 * instances, checks a permission before most toolbar actions, and passes the selected primary keys
 * to helper utilities or to child forms. Results come back through two callbacks: confirmCallBack
 * handles Yes answers to confirm dialogs, and closedCallBack handles forms closing, keyed by
 * action id. The page cache carries state between steps. Jump parameters are stored before a node
 * jump so that a jump refused because the instance is suspended can be replayed after
 * confirmation. Multi-row force termination runs as a background job whose close callback shows
 * any per-instance failures.
 */
package kd.bos.workflow.monitor.plugin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.design.plugin.record.AddressProcedureVo;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.pojo.ErrorAbandonProcess;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.monitor.plugin.vo.ErrorAbandonVo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.data.WorkflowTCDataPlugin;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;

/**
 * Uses inherited members such as logger, getRuntimeService, getHistoryService, showBill and
 * queryAllApprovalRecord from WorkflowTCDataPlugin, since none of them is declared here.
 */
public class WorkflowProcessInstancePlugin extends WorkflowTCDataPlugin {
    public static final String HIDDEN_DEAD_LETTER_JOB_FILTER = "hiddenDeadLetterJobFilter";

    private static final String BTN_TRANSFER = "transfer";

    /**
     * Page-cache key for the instance id used by single-row force termination. Both batchAbandon
     * overloads read it and then remove it, so a second read in the same flow returns nothing.
     */
    private String CURRENT_PROCESSINSTANCE_ID = "current_processInstance_id";
    private static final String BAR_ERROR_MESSAGE = "barerrormessage";
    private static final String BAR_REVOKE_SUSPEND = "barrevokesuspend";
    private static final String BAR_SUSPEND = "suspend";
    private static final String BARREFRESH = "barrefresh";
    private static final String REACTIVATION = "reactivation";
    private static final String BAR_SKIP = "skip";

    /**
     * Serves both as the toolbar item key and as the confirm-dialog callback id, so itemClick and
     * confirmCallBack branch on the same constant.
     */
    private static final String BAR_FORCETERMINATE = "feiqi";
    private static final String TRANSFERLOG = "transferlog";
    private static final String BTNBILL = "btnbill";
    private static final String CURTASK = "curtask";
    private static final String BAR_PROCESS_SALUTION = "barprocesssalution";
    /**
     * Callback id of the Yes/No dialog shown when a node jump fails because the instance is
     * suspended. A Yes answer leads to skipSuspend.
     */
    private static final String JUMPSUSPEND = "jumpSuspend";
    /**
     * This key and the next two are page-cache keys for the pending jump: the instance pk, the
     * target node id and the source node id. closedCallBack writes them and skipSuspend reads
     * them.
     */
    private static final String CURSELPROCESSINSTANCEID = "CURSELPROCESSINSTANCEID";
    private static final String DESTNODEID = "DESTNODEID";
    private static final String SRCID = "SRCID";
    private static final String DYNAMIC_UPDATE_PROCINST = "updateprocinst";
    private static final String BAR_OPERATELOG = "baroperatelog";
    private static final String PARTICIPANT_PARSELOG = "participantparselog";

    private static final String BAR_ADDRESS_PROCEDURE = "addressprocedure";
    /**
     * Action id of the close callback on the background termination job. closedCallBack matches it
     * to parse the job result and refresh the list.
     */
    private static final String CALLBACK_TASK = "taskcloseback";
    public static final String BAR_CONDPARSEPROCEDURE = "condparseprocedure";

    /**
     * Custom-parameter keys handed to the log forms opened from this page.
     */
    public static final String BILLNO_OR_BUSINESSKEY = "billnoorbusinesskey";
    public static final String ENTITY_NUMBER = "entitynumber";

    public static final String BILL_NO = "billno";

    /**
     * Page-cache key holding the jump reason map as a JSON string, so skipSuspend can rebuild the
     * LocaleString after the confirm round trip.
     */
    private static final String REASON = "reason";

    @Override
    public void initialize() {
        // The base plugin initialises first, then this list's fixed filter is applied on top.
        super.initialize();

        BillList list = (BillList) this.getView().getControl("billlistap");

        // Keeps only rows whose scope equals "1" and whose processtype equals the AuditFlow name.
        // It is set once here, so every later list query carries it.
        QFilter filter = new QFilter("scope", "=", "1").and("processtype", "=", ModelType.AuditFlow.name());

        list.setFilter(filter);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The base filter is applied first; the organisation filter on wf_execution is added only
        // when WfAdminUtil reports that data must be restricted.
        super.setFilter(e);
        if (WfAdminUtil.needFilterData()) {
            // 增加组织过滤条件
            WfAdminUtil.addWfOrgFilter(e, "wf_execution");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Every toolbar click stops silently when the workflow service check fails, before the
        // selection is even read.
        if (!DesignerPluginUtil.checkWorkflowInService(this.getView()))
            return;
        final String key = evt.getItemKey();
        // The selection is read once and handed to most handlers. transfer and the abandon flow
        // read the selection again themselves.
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        switch (key) {
            case BARREFRESH:
                refresh();
                break;
            case BAR_ERROR_MESSAGE:
                openErrorMSGList(rows);
                break;
            case BAR_SUSPEND:
                suspend(rows);
                break;
            case BAR_REVOKE_SUSPEND:
                revokeSuspend(rows);
                break;
            case BTN_TRANSFER:
                this.transfer();
                break;
            case BAR_SKIP:
                skip(rows);
                break;
            case BAR_FORCETERMINATE:
                abandon();
                break;
            case TRANSFERLOG:
                showTransferLog(rows);
                break;
            case BTNBILL:
                // The bill view and the operation-log view are gated by the same permission item,
                // checked for the current user id parsed from the request context.
                if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                        this.getPermissionAppId(), this.getPermissionEntity(), "47150e89000000ac")) {
                    getView().showTipNotification(
                            ResManager.loadKDString("您没有查询的权限。", "WorkflowTCDataPlugin_30", "bos-wf-formplugin"));
                    return;
                }
                this.showBill("toApply");
                break;
            case DYNAMIC_UPDATE_PROCINST:
                this.updateProcInst(rows);
                break;
            case CURTASK:
                this.viewCurrentTask(rows);
                break;
            case BAR_PROCESS_SALUTION:
                this.showProcessConfiguration(rows);
                break;
            case BAR_OPERATELOG:
                if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                        this.getPermissionAppId(), this.getPermissionEntity(), "47150e89000000ac")) {
                    getView().showTipNotification(
                            ResManager.loadKDString("您没有“操作日志”的查询权限。", "WorkflowTCDataPlugin_31", "bos-wf-formplugin"));
                    return;
                }
                // The page-cache entry openFormId is written before queryAllApprovalRecord runs,
                // naming the operation-log form as the one to open.
                getView().getPageCache().put("openFormId", "wf_operationlog");
                this.queryAllApprovalRecord(rows);
                break;
            case PARTICIPANT_PARSELOG:
                // The participant parse log needs exactly one row. The tip is given the actual
                // count, whether 0 or 2 or more.
                if (rows.size() != 1) {
                    StandardTips.view(this.getView()).selectMultiRow(rows.size());
                    return;
                }
                Long primaryKeyValue = (Long) rows.get(0).getPrimaryKeyValue();
                ProcessInstancePluginUtil.viewParticipantparseLogList(getView(),
                        Collections.singletonList(primaryKeyValue));
                break;
            case BAR_ADDRESS_PROCEDURE:
                this.showAddressProcedureLog(rows);
                break;
            case BAR_CONDPARSEPROCEDURE:
                this.showCondParseLog(rows);
            default:
                break;
        }
    }

    /**
     * Checks permission against the fixed entity wf_processdefinition rather than the page's
     * permission entity. A denial is still written to the operation log under the page's own app
     * and entity.
     */
    private void showProcessConfiguration(ListSelectedRowCollection rows) {
        String entityNumber = getPermissionEntity();
        String appId = getPermissionAppId();
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), appId,
                "wf_processdefinition", "/8M2NEU9PFQV")) {
            getView().showTipNotification(ResManager.loadKDString("您没有“流程配置”的查看权限。",
                    "WorkflowProcessInstancePlugin_1", "bos-wf-formplugin"));
            WfUtils.addOpLogByAppId(appId, entityNumber, "barprocesssalution",
                    new MultiLangEnumBridge("查看流程配置", "WorkflowProcessInstancePlugin_57", "bos-wf-formplugin"),
                    new MultiLangEnumBridge(
                            "您没有“流程管理”的“流程动态方案配置”权限。",
                            "ProcessInstancePluginUtil_40", "bos-wf-formplugin"));
            return;
        }
        // The permission check comes before the row-count check, so a user without rights gets the
        // permission tip even when the selection is also invalid.
        if (1 != rows.size()) {
            StandardTips.view(this.getView()).selectMultiRow(rows.size());
            return;
        }
        // The id comes from the list's focus row, not from the selected collection.
        Long pkId = (Long) ((ListView) getView()).getFocusRowPkId();
        ProcessInstancePluginUtil.showProcessConfiguration(getView(), pkId);
    }

    /**
     * Maps each selected row's primary key to its process instance id through the runtime service.
     * Rows whose instance is no longer found are skipped. For example, if rows 101 and 102 are
     * selected and 102 is gone, only 101's process instance id is passed on.
     */
    private void viewCurrentTask(ListSelectedRowCollection list) {
        List<Long> procInstIds = new ArrayList<>();
        if (list != null && list.size() > 0) {
            WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
            for (ListSelectedRow listSelectedRow : list) {
                Long excutionId = (Long) listSelectedRow.getPrimaryKeyValue();
                ExecutionEntity excutionEntity =
                        wfService.getRuntimeService().getProcessInstance(excutionId);
                if (excutionEntity != null) {
                    procInstIds.add(excutionEntity.getProcessInstanceId());
                }
            }
            // If every selected row has vanished, a refresh tip is shown and nothing opens. A null
            // or empty selection skips this block, and an empty list goes to the utility.
            if (WfUtils.isEmptyForCollection(procInstIds)) {
                getView().showTipNotification(ResManager.loadKDString("数据不存在，请刷新后重试。",
                        "WorkflowProcessInstancePlugin_70", "bos-wf-engine"));
                return;
            }
        }
        ProcessInstancePluginUtil.viewCurrentTask((FormView) getView(), procInstIds);
    }

    /**
     * Passes the primary keys in selection order with no count check; validation is left to
     * ProcessInstancePluginUtil.updateProcInst.
     */
    private void updateProcInst(ListSelectedRowCollection rows) {
        List<Long> procInstIds = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            procInstIds.add((Long) rows.get(i).getPrimaryKeyValue());
        }
        ProcessInstancePluginUtil.updateProcInst((FormView) getView(), procInstIds);
    }

    /**
     * Collects the selected primary keys in order for the transfer-log viewer; how many rows it
     * accepts is left to the utility.
     */
    private void showTransferLog(ListSelectedRowCollection rows) {
        List<Long> list = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            list.add((Long) rows.get(i).getPrimaryKeyValue());
        }
        ProcessInstancePluginUtil.showTransferLog((FormView) getView(), list);
    }

    /**
     * Needs exactly one selected row: an empty selection gets the not-selected tip and two or more
     * get the multi-row tip.
     */
    private void showAddressProcedureLog(ListSelectedRowCollection rows) {
        StandardTips view = StandardTips.view(this.getView());
        if (rows == null || rows.isEmpty()) {
            view.notSelectRow();
            return;
        }
        if (rows.size() > 1) {
            view.selectMultiRow(rows.size());
            return;
        }
        Long id = (Long) rows.get(0).getPrimaryKeyValue();
        // Looks the id up as a running instance first and falls back to the history table. If
        // neither exists, the entity number and key stay empty strings and the log query still
        // runs with them.
        ExecutionEntity processInstance = getRuntimeService().getProcessInstance(id);
        String billNoOrBussinessKey = "";
        String entityNumber = "";
        if (processInstance == null) {
            HistoricProcessInstanceEntity historicProcessInstance = getHistoryService().getHistoricProcessInstance(id);
            if (historicProcessInstance != null) {
                // The bill number is preferred; the business key is used only when the bill number
                // is null or empty.
                if (StringUtils.isNotEmpty(historicProcessInstance.getBillNo())) {
                    billNoOrBussinessKey = historicProcessInstance.getBillNo();
                } else {
                    billNoOrBussinessKey = historicProcessInstance.getBusinessKey();
                }
                entityNumber = historicProcessInstance.getEntitynumber();
            }
        } else {
            if (StringUtils.isNotEmpty(processInstance.getBillNo())) {
                billNoOrBussinessKey = processInstance.getBillNo();
            } else {
                billNoOrBussinessKey = processInstance.getBusinessKey();
            }
            entityNumber = processInstance.getEntityNumber();
        }
        // Fetches address-parse log entries by entity number and bill-or-key, then maps each
        // entity to a view object in the order returned.
        List<RuntimeParseLogEntity> result =
                getRuntimeService().findAddressParseLog(entityNumber, billNoOrBussinessKey);
        List<AddressProcedureVo> collect =
                result.stream()
                        .map(AddressProcedureVo::fromEntity)
                        .collect(Collectors.toList());
        toAddressProcedureView(collect, entityNumber, billNoOrBussinessKey);
    }

    /**
     * Despite its name, the billNo argument may hold a business key, because the caller passes
     * whichever value it chose.
     */
    private void toAddressProcedureView(List<AddressProcedureVo> vos, String entityNumber, String billNo) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("wf_log_addressprocedure");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The view objects travel to the new tab as one JSON string under the custom parameter vo,
        // next to the entity number and key.
        param.setCustomParam("vo", SerializationUtils.toJsonString(vos));
        param.setCustomParam(ENTITY_NUMBER, entityNumber);
        param.setCustomParam(BILL_NO, billNo);

        String caption = ResManager.loadKDString("流程寻址过程", "WorkflowProcessInstancePlugin_60",
                "bos-wf-formplugin");
        param.setCaption(caption);

        getView().showForm(param);
    }

    /**
     * Same one-row rule and the same running-then-historic lookup as the address log. Here all
     * three fields are collected before the key is chosen.
     */
    public void showCondParseLog(ListSelectedRowCollection rows) {
        StandardTips tips = StandardTips.view(this.getView());
        if (rows == null || rows.isEmpty()) {
            tips.notSelectRow();
            return;
        }
        if (rows.size() > 1) {
            tips.selectMultiRow(rows.size());
            return;
        }
        Long id = (Long) rows.get(0).getPrimaryKeyValue();
        String businessKey = "";
        String entityNumber = "";
        String billNo = "";
        ExecutionEntity processInstance = getRuntimeService().getProcessInstance(id);
        if(processInstance == null) {
                HistoricProcessInstanceEntity historicProcessInstance = getHistoryService().getHistoricProcessInstance(id);
            if (historicProcessInstance != null) {
                businessKey = historicProcessInstance.getBusinessKey();
                entityNumber = historicProcessInstance.getEntitynumber();
                billNo = historicProcessInstance.getBillNo();
            }
        }else {
            businessKey = processInstance.getBusinessKey();
            entityNumber = processInstance.getEntityNumber();
            billNo = processInstance.getBillNo();
        }

        String billNoOrBusinessKey;
        // A bill number of null or "" falls back to the business key. For example, billNo "" and
        // businessKey "K1" gives "K1"; billNo "B9" gives "B9".
        if (StringUtils.isEmpty(billNo)) {
            billNoOrBusinessKey = businessKey;
        } else {
            billNoOrBusinessKey = billNo;
        }
        this.toConditionParseProcedureView(entityNumber,billNoOrBusinessKey);
    }

    /**
     * Opens the condition-parse form in a new main tab with only the entity number and the chosen
     * key as parameters.
     */
    public void toConditionParseProcedureView(String entityNumber,String billNoOrBusinessKey) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("wf_condparseprocedure");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("entitynumber", entityNumber);
        param.setCustomParam(BILLNO_OR_BUSINESSKEY, billNoOrBusinessKey);
        getView().showForm(param);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base handler runs first. This plugin's branches act only when the answer is Yes, so
        // No closes the dialog with no effect.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            switch (callBackId) {
                case BAR_FORCETERMINATE:
                    // The force-terminate permission is checked again when the user confirms, not
                    // only when the button was pressed.
                    if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                            this.getPermissionAppId(), this.getPermissionEntity(), "/8M3RG6213GO")) {
                        getView().showTipNotification(
                                ResManager.loadKDString("您没有“强制终止流程”的权限。", "WorkflowProcessInstancePlugin_10", "bos-wf-formplugin"));
                        return;
                    }
                    // The selection is read again at confirm time, so rows changed while the
                    // dialog was open are the ones terminated.
                    ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
                    batchAbandon(rows);
                    // Only the single-row path refreshes here. The multi-row path refreshes when
                    // the background job closes, in the taskcloseback branch of closedCallBack.
                    if (rows.size() == 1) {
                        refresh();
                    }
                    break;
                case JUMPSUSPEND:
                    // Reached after a jump failed on a suspended instance and the user agreed to
                    // jump anyway.
                    this.skipSuspend();
                    break;
                case BAR_SUSPEND:
                    this.confirmSuspend();
                default:
                    break;
            }

        }
    }

    private void abandonConfirm() {
        String id = this.getPageCache().get(CURRENT_PROCESSINSTANCE_ID);
        ProcessInstancePluginUtil.realAbandon(this.getView(), id);
    }

    /**
     * Replays a jump using the values closedCallBack cached, this time passing true as the third
     * argument where the first attempt passed false. A missing cached pk makes Long.valueOf throw;
     * there is no catch, so errors propagate after the finally block runs.
     */
    private void skipSuspend() {
        try {
            Long pk = Long.valueOf(this.getPageCache().get(CURSELPROCESSINSTANCEID));
            String destId = this.getPageCache().get(DESTNODEID);
            String srcId = this.getPageCache().get(SRCID);
            String reason = this.getPageCache().get(REASON);
            // The reason was cached as JSON, so it is parsed back into a Map before being turned
            // into a LocaleString.
            Map reasonMap = SerializationUtils.fromJsonString(reason, Map.class);
            WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
            wfService.getManagementService().jumpToNode(pk, destId, true, srcId, LocaleString.fromMap(reasonMap));
            // The operation log records the instance pk and the target node id through the two
            // format placeholders.
            WfUtils.addOpLogByAppId(this.getPermissionAppId(), this.getPermissionEntity(), "skip",
                    new MultiLangEnumBridge("跳转", "JumpToNodeCmd_4", "bos-wf-engine"),
                    new MultiLangEnumBridge("流程实例Id[%1$s]%2$s", "JumpToNodeCmd_5",
                            "bos-wf-engine"),
                    new Object[]{pk, destId});
            ((IListView) this.getView()).clearSelection();
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("跳转成功。", "WorkflowProcessInstancePlugin_18", "bos-wf-formplugin"), 3000);
            this.refresh();
        } finally {
            // The pk and target node keys are removed whether the jump succeeds or throws.
            this.getPageCache().remove(CURSELPROCESSINSTANCEID);
            this.getPageCache().remove(DESTNODEID);
        }
    }

    /**
     * Checks the suspend permission when the confirm dialog returns Yes, then passes every
     * currently selected primary key to the utility together with this plugin.
     */
    private void confirmSuspend() {
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                this.getPermissionAppId(), this.getPermissionEntity(), "0YS1GTBP53D6")) {
            getView().showTipNotification(
                    ResManager.loadKDString("您没有“挂起”的权限。", "WorkflowProcessInstancePlugin_46", "bos-wf-formplugin"));
            return;
        }
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        List<Long> pkValues = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            pkValues.add((Long) row.getPrimaryKeyValue());
        }
        ProcessInstancePluginUtil.confirmSuspend(this.getView(), pkValues, true, this);
    }

    /**
     * Collects the selected keys and passes this plugin along. When the chosen node comes back in
     * the wf_skipnode branch of closedCallBack, exactly one row must be selected.
     */
    private void skip(ListSelectedRowCollection rows) {
        List<Long> procInstIds = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            procInstIds.add((Long) rows.get(i).getPrimaryKeyValue());
        }

        ProcessInstancePluginUtil.skip((FormView) getView(), procInstIds, this);
    }

    /**
     * Gathers the selected primary keys in order and opens the error-message list for them; with
     * no selection an empty list is passed.
     */
    private void openErrorMSGList(ListSelectedRowCollection rows) {
        List<Long> list = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            list.add((Long) rows.get(i).getPrimaryKeyValue());
        }
        ProcessInstancePluginUtil.openErrorMSGList(list, this.getView());
    }

    /**
     * Starts the suspend flow with the selected keys. The permission check happens later, in
     * confirmSuspend, after the user confirms.
     */
    private void suspend(ListSelectedRowCollection rows) {
        List<Long> pkValues = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            pkValues.add((Long) row.getPrimaryKeyValue());
        }
        ProcessInstancePluginUtil.suspend(this.getView(), pkValues);
    }

    private void revokeSuspend(ListSelectedRowCollection rows) {
        String entityNumber = this.getPermissionEntity();
        String appId = this.getPermissionAppId();
        // The permission check comes before the empty-selection check. A denial is written to the
        // operation log under the page's app and entity.
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), appId,
                entityNumber, "/8M3MNJNJZE5")) {
            getView().showTipNotification(
                    ResManager.loadKDString("您没有激活流程的权限。", "ProcessInstancePluginUtil_54", "bos-wf-formplugin"));
            WfUtils.addOpLogByAppId(appId, entityNumber, "barrevokesuspend",
                    new MultiLangEnumBridge("撤销挂起", "WorkflowProcessInstancePlugin_36", "bos-wf-formplugin"),
                    new MultiLangEnumBridge("您没有“撤销挂起”的权限。",
                            "ProcessInstancePluginUtil_36", "bos-wf-formplugin"));
            return;
        }

        if (rows == null || rows.isEmpty()) {
            this.getView().showTipNotification(WFMultiLangConstants.getNoDataSelectedTip());
            return;
        }
        List<Long> pkValue = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            pkValue.add((Long) row.getPrimaryKeyValue());
        }
        ProcessInstancePluginUtil.revokeSuspend(this.getView(), pkValue);
    }

    /**
     * The permission message embeds the configurable transfer name through String.format, so the
     * tip wording follows configuration.
     */
    private void transfer() {
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                this.getPermissionAppId(), this.getPermissionEntity(), "/AGOO46A0IE8")) {
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("您没有“%s”任务的权限。", "WorkflowProcessInstancePlugin_39",
                            "bos-wf-formplugin"), WfConfigurationUtil.getTransferName()));
            return;
        }
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        // Needs exactly one row. A null collection is reported as a count of 0 through the
        // Optional.
        if (rows == null || rows.size() != 1) {
            Integer integer = (Integer) Optional.ofNullable(rows).map(ListSelectedRowCollection::size).orElseGet(() -> 0);
            StandardTips.view(this.getView()).selectMultiRow(integer);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_transfertask");
        // The close callback's action id equals the form id wf_transfertask, and that is the id
        // closedCallBack matches to show the returned message.
        parameter.setCustomParam("processInstanceId", rows.get(0).getPrimaryKeyValue());
        parameter.setCloseCallBack(new CloseCallBack(this, parameter.getFormId()));
        this.getView().showForm(parameter);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Double clicks are ignored entirely while the workflow service check fails.
        if (!DesignerPluginUtil.checkWorkflowInService(this.getView()))
            return;
        super.listRowDoubleClick(evt);
        respondListRowClick();
        // After the base handler and the button update, the event is cancelled so no further
        // default double-click handling proceeds.
        evt.setCancel(true);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        if (!DesignerPluginUtil.checkWorkflowInService(this.getView()))
            return;
        this.respondListRowClick();
    }

    /**
     * Recomputes toolbar availability from the current selection. The utility receives all
     * selected keys, the focus-row key and the count. Abandon and skip are then set again by
     * controlEnableAbanBtns, which runs last and so takes precedence for those two items.
     */
    private void respondListRowClick() {
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        Long pkid = getFocusRowPKID();
        FormView formView = (FormView) this.getView();
        List<Long> executionIds = new ArrayList<>();
        for (ListSelectedRow s : rows) {
            executionIds.add((Long) s.getPrimaryKeyValue());
        }
        ProcessInstancePluginUtil.buttonAvailable(executionIds, pkid, formView, rows.size());
        controlEnableAbanBtns(executionIds);
    }

    /**
     * With one row, a BizFlow instance enables abandonbill and disables skip, and any other type
     * does the opposite. With two or more rows both are disabled, and with none both are enabled.
     */
    private void controlEnableAbanBtns(List<Long> executionIds) {
        if (executionIds.size() == 1) {
            String workFlowType = ViewFlowchartUtil.getWorkFlowType(executionIds.get(0));
            if (ProcessType.BizFlow.name().equals(workFlowType)) {
                this.getView().setEnable(Boolean.TRUE, "abandonbill");
                this.getView().setEnable(Boolean.FALSE, "skip");
            } else {
                this.getView().setEnable(Boolean.FALSE, "abandonbill");
                this.getView().setEnable(Boolean.TRUE, "skip");
            }

        } else if (executionIds.size() >= 2) {
            this.getView().setEnable(Boolean.FALSE, "abandonbill");
            this.getView().setEnable(Boolean.FALSE, "skip");
        } else {
            this.getView().setEnable(Boolean.TRUE, "abandonbill");
            this.getView().setEnable(Boolean.TRUE, "skip");
        }
    }

    /**
     * With exactly one selected row, returns its primary key if that key is a Long, otherwise 0.
     * With any other count, returns the key of the selected row whose row key equals the list's
     * focus row index, or 0 if none matches; an empty selection gives 0. For example, rows with
     * keys 2, 5 and 7 and focus 5 give row 5's primary key.
     */
    private Long getFocusRowPKID() {
        Long pkValue = 0L;
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows.size() != 1) {
            int rowInd = ((ListView) this.getView()).getFocusRow();
            for (ListSelectedRow lsr : selectedRows) {
                if (rowInd == lsr.getRowKey()) {
                    pkValue = (Long) lsr.getPrimaryKeyValue();
                    break;
                }
            }
            return pkValue;
        }
        Object obj = selectedRows.get(0).getPrimaryKeyValue();
        if (obj instanceof Long) {
            pkValue = (Long) obj;
        }
        return pkValue;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The base handler runs first, then the branch is chosen by the returned action id.
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // The transfer form returns a message string, which is shown as a tip. Other return types
        // are ignored.
        if ("wf_transfertask".equalsIgnoreCase(e.getActionId()) && returnData instanceof String) {
            this.getView().showTipNotification((String) returnData);
        } else if ("wf_skipnode".equalsIgnoreCase(e.getActionId()) && returnData instanceof Map) {
            Map<String, Object> ret = (Map) returnData;
            // An empty map means no node was chosen, and the jump also needs exactly one selected
            // row; otherwise nothing happens.
            if (ret == null || ret.isEmpty()) {
                return;
            }
            ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
            if (rows == null || rows.size() != 1) {
                return;
            }
            Long pk = (Long) rows.get(0).getPrimaryKeyValue();
            String destId = (String) ret.get("id");
            String srcId = (String) ret.get("srcId");
            Map<String, String> reason = (Map<String, String>) ret.get("reason");
            WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
            try {
                // The jump parameters are cached before the attempt so that, if the engine reports
                // a suspended instance, the Yes/No confirm can replay the same jump through
                // skipSuspend.
                this.getPageCache().put(CURSELPROCESSINSTANCEID, String.valueOf(pk));
                this.getPageCache().put(DESTNODEID, destId);
                this.getPageCache().put(SRCID, srcId);
                this.getPageCache().put(REASON, SerializationUtils.toJsonString(reason));

                // The first attempt passes false as the third argument; skipSuspend passes true
                // after the user confirms.
                wfService.getManagementService().jumpToNode(pk, destId, false, srcId, LocaleString.fromMap(reason));
                WfUtils.addOpLogByAppId(this.getPermissionAppId(), this.getPermissionEntity(), "skip",
                        new MultiLangEnumBridge("跳转", "JumpToNodeCmd_4", "bos-wf-engine"),
                        new MultiLangEnumBridge("流程实例Id[%1$s]%2$s", "JumpToNodeCmd_5",
                                "bos-wf-engine"),
                        new Object[]{pk, destId});
                ((IListView) this.getView()).clearSelection();
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("跳转成功。", "WorkflowProcessInstancePlugin_18", "bos-wf-formplugin"),
                        3000);
                this.refresh();

                // On success, the pk, target and source keys are removed.
                this.getPageCache().remove(CURSELPROCESSINSTANCEID);
                this.getPageCache().remove(DESTNODEID);
                this.getPageCache().remove(SRCID);

            } catch (Exception e1) {
                // Only the two suspend error codes open the Yes/No confirm, which keeps the cached
                // values for skipSuspend. Any other error code, or any exception that is not a
                // KDException, shows the failure reason and clears the pk and target keys.
                if (e1 instanceof KDException) {
                    ErrorCode code = ((KDException) e1).getErrorCode();
                    if (code != null) {
                        if (WFErrorCode.processSuspendSimple().equals(code) || WFErrorCode.processSuspend().equals(code)) {
                            this.getView().showConfirm(e1.getMessage(), MessageBoxOptions.YesNo,
                                    new ConfirmCallBackListener(JUMPSUSPEND));
                        } else {
                            this.getView().showErrorNotification(
                                    String.format(ResManager.loadKDString("跳转失败，原因：%s。",
                                            "WorkflowProcessInstancePlugin_40", "bos-wf-formplugin"), e1.getMessage()));

                            this.getPageCache().remove(CURSELPROCESSINSTANCEID);
                            this.getPageCache().remove(DESTNODEID);
                        }

                    }
                } else {
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("跳转失败，原因：%s。",
                                    "WorkflowProcessInstancePlugin_40", "bos-wf-formplugin"),
                            e1.getMessage()));
                    this.getPageCache().remove(CURSELPROCESSINSTANCEID);
                    this.getPageCache().remove(DESTNODEID);
                }
            }
        } else if ("wf_abandon".equalsIgnoreCase(e.getActionId()) && returnData != null) {
            // 强制终止回调
            this.getView().showSuccessNotification(WFMultiLangConstants.getAbandonCauseSuccess());
            refresh();
        } else if ("wf_adminabandon_option".equals(e.getActionId())) {
            ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
            batchAbandon(returnData, rows);
            if (rows.size() == 1) {
                refresh();
            }
        } else if (CALLBACK_TASK.equals(e.getActionId())) {// 发起异步任务回调
            this.taskCallBack(returnData);
            refresh();
        }
    }

    /**
     * One row uses the cached instance id and the option callback. Several rows need a Map return
     * value; anything else returns without dispatching a job.
     */
    public void batchAbandon(Object returnData, ListSelectedRowCollection rows) {
        if (rows.size() == 1) {
            // 单条数据处理方式
            String id = this.getPageCache().get(CURRENT_PROCESSINSTANCE_ID);
            ProcessInstancePluginUtil.adminAbandonOpionCallback(this.getView(), id, returnData);
            this.getPageCache().remove(CURRENT_PROCESSINSTANCE_ID);
            refresh();
        } else {
            // 多条数据处理方式，returnData返回的是message
            if (returnData == null) {
                return;
            }
            if (!(returnData instanceof Map)) {
                return;
            }
            List<Long> ids = (List<Long>) rows.stream()
                    .map(item -> (Long) item.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            Map<String, Object> dataMap = (Map<String, Object>) returnData;
            // abandonMessage 不是 Map 时 msg 保持为 null
            LocaleString msg = null;
            // The termination message is copied into a LocaleString only when abandonMessage is
            // itself a Map; otherwise msg stays null and is passed that way.
            if (dataMap.get("abandonMessage") instanceof Map) {
                msg = new LocaleString();
                msg.putAll((Map<String, String>) dataMap.get("abandonMessage"));
            }
            // Only a real Boolean TRUE counts. For example, a value of the string "true" or a
            // missing key gives false.
            boolean abandonMainProcess = Boolean.TRUE.equals(dataMap.get("abandonMainProcess"));
            this.dispatch(ids, msg, abandonMainProcess);
            WfUtils.addOpLogByAppId(this.getPermissionAppId(), this.getPermissionEntity(), "feiqi",
                    new MultiLangEnumBridge("强制终止流程", "AbandonProcessCmd_4", "bos-wf-engine"),
                    null, new Object[]{String.format("proInstanceId:[%s]", ids.toString())});
            // Removed after dispatch because dispatch reads procInstIdsWithSubProcTag from the
            // page cache to add it to the job parameters.
            this.getView().getPageCache().remove("processInstanceIds");
            this.getView().getPageCache().remove("procInstIdsWithSubProcTag");
        }
    }

    /**
     * Used from the confirm dialog. One row terminates the cached instance directly; several rows
     * go to the background job with an empty message and the main-process flag false.
     */
    public void batchAbandon(ListSelectedRowCollection rows) {
        if (rows.size() == 1) {
            // 单条数据处理方式
            String id = this.getPageCache().get(CURRENT_PROCESSINSTANCE_ID);
            ProcessInstancePluginUtil.realAbandon(this.getView(), id);
            this.getPageCache().remove(CURRENT_PROCESSINSTANCE_ID);
        } else {
            // 多条数据处理方式
            List<Long> ids = (List<Long>) rows.stream()
                    .map(item -> (Long) item.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            this.dispatch(ids, new LocaleString(), Boolean.FALSE);
            WfUtils.addOpLogByAppId(this.getPermissionAppId(), this.getPermissionEntity(), "feiqi",
                    new MultiLangEnumBridge("强制终止流程", "AbandonProcessCmd_4", "bos-wf-engine"),
                    null, new Object[]{String.format("proInstanceId:[%s]", ids.toString())});
        }
    }

    /**
     * A null or empty failure list means every instance was terminated, so only a success tip
     * appears. Otherwise the whole result is serialised to JSON and shown in a modal tips form.
     */
    private void draw(ErrorAbandonVo res) {
        List<ErrorAbandonProcess> errorAbandonProcesses = res.getErrorAbandonProcesses();
        if (errorAbandonProcesses == null || errorAbandonProcesses.isEmpty()) {
            String sussess = ResManager.loadKDString("强制终止成功。", "WorkflowTCDataPlugin_50", "bos-wf-formplugin");
            this.getView().showSuccessNotification(sussess);
        } else {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("wf_errorabondontips");
            param.setCustomParam("errorAbandonVo", SerializationUtils.toJsonString(res));
            param.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(param);
        }
    }

    /**
     * Each missing piece ends the method silently: a non-Map value, no taskinfo entry, a blank
     * task info, or blank task data. The task data is then parsed with Jackson into
     * ErrorAbandonVo.
     */
    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> map = (Map<String, Object>) returnData;
        if (!map.containsKey("taskinfo")) {
            return;
        }
        String taskInfoStr = (String) map.get("taskinfo");
        if (StringUtils.isBlank(taskInfoStr)) {
            return;
        }
        TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        String data = taskInfo.getData();
        if (StringUtils.isBlank(data)) {
            return;
        }
        ObjectMapper JSON = new ObjectMapper();
        ErrorAbandonVo res;
        try {
            // A malformed payload is only logged at warn level; the user sees no message, though
            // the caller still refreshes the list.
            res = JSON.readValue(data, ErrorAbandonVo.class);
        } catch (JsonProcessingException e) {
            logger.warn("ErrorAbandonVo反序列化失败：" + e);
            return;
        }
        if (res == null) {
            return;
        }
        this.draw(res);
    }

    /**
     * Builds a realtime job in app wf that runs as the current user and language, with a fresh
     * random UUID as its id. The job name and form caption share one localised title.
     */
    private void dispatch(List<Long> proInstanceIds, ILocaleString msg, boolean abandonMainProcess) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("wf");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        String s = ResManager.loadKDString("强制终止流程", "WorkflowProcessInstancePlugin_55", "bos-wf-formplugin");
        jobInfo.setName(s);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.bos.workflow.monitor.plugin.task.BatchAbandonTask");
        jobInfo.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> params = new HashMap<>();
        params.put("proInstanceIds", proInstanceIds);
        params.put("msg", msg);
        params.put("abandonMainProcess", abandonMainProcess);
        // The sub-process tag string is added only when the page cache holds a non-empty value, so
        // the job sees that key only when it was set.
        String subProcInstIdsStr = getView().getPageCache().get("procInstIdsWithSubProcTag");
        if (StringUtils.isNotEmpty(subProcInstIdsStr)) {
            params.put("procInstIdsWithSubProcTag", subProcInstIdsStr);
        }
        jobInfo.setParams(params);
        // Closing the job form reports back to this plugin under taskcloseback. Background running
        // and stopping are both allowed, and the click class name is handed to the job form.
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_TASK);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(s);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.bos.workflow.monitor.plugin.task.BatchAbandonTaskClick");
        JobForm.dispatch(jobFormInfo, getView());
    }

    private void refresh() {
        // The utility clears the stored selection data before the list reloads its rows.
        WorkflowTCDataPluginUtil.clearSelectData(this.getView());
        IListView listView = (IListView) this.getView();
        listView.refresh();


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Any form operation is cancelled while the workflow service check fails.
        if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The optional custom parameter state presets the default of the first common filter
        // column named suspensionstate. Defaults are set before the base handler runs.
        String state = (String) this.getView().getFormShowParameter().getCustomParam("state");
        if (state != null) {
            for (FilterColumn filter : args.getCommonFilterColumns()) {

                if ("suspensionstate".equals(filter.getFieldName())) {
                    filter.setDefaultValue(state);
                    break;
                }

            }
        }
        super.filterContainerInit(args);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The exit control is always hidden on this page.
        PluginUtil.setControlInvisible(this.getView(), "exit");

        // 处理多语屏蔽
        if (!Lang.zh_CN.name().equals(RequestContext.get().getLang().name()) && !WfConfigurationUtil.isEnableShowMutiLangLog()) {
            // 更多 隐藏
            this.getView().setVisible(false, "more");
            // 查看错误信息
            this.getView().setVisible(false, BAR_ERROR_MESSAGE);
            // 转办日志
            this.getView().setVisible(false, TRANSFERLOG);
        }
    }

    /**
     * Every permission check and operation-log entry on this page uses this app id, derived from
     * the view by the utility, so all of them agree.
     */
    private String getPermissionAppId() {
        return ProcessInstancePluginUtil.getPermissionAppId(this.getView());
    }

    /**
     * The companion permission entity, also derived from the view. showProcessConfiguration is the
     * one check that uses a fixed entity instead.
     */
    private String getPermissionEntity() {
        return ProcessInstancePluginUtil.getPermissionEntity(this.getView());
    }

}
