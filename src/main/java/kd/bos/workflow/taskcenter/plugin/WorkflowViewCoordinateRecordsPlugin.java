/*
 * Shows the coordination records of one task in an entry grid. After new data is created, archive
 * routing info is injected. Then getCoordinateRecord loads the records for the custom parameters
 * "taskid" and "containAutoCoordinate" and turns each one into a row map. A non-empty list is
 * written to the grid through ApprovalPluginUtil.setEntryEntity; otherwise a tip is shown.
 * Clicking a hyperlink in a row opens that row user's transfer history for the same task.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 查看协办记录界面插件
 */
public class WorkflowViewCoordinateRecordsPlugin extends AbstractWorkflowPlugin implements HyperLinkClickListener {

    private static final String ENTRYENTITY = "entryentity";
    /**
     * The opener must set taskid as a String and containAutoCoordinate as a Boolean; a missing
     * Boolean fails when it is unboxed in getCoordinateRecord.
     */
    public static final String CUSTOMPARAM_TASKID = "taskid";
    public static final String CUSTOMPARAM_CONTAINAUTOCOORDINATE = "containAutoCoordinate";

    @Override
    public void registerListener(EventObject e) {
        // Every hyperlink click in the grid is routed to hyperLinkClick below.
        EntryGrid approvalRecordEntryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        approvalRecordEntryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Archive routing info is injected into the view before any record is loaded.
        ArchiveFormService.create().injectArchiveRouteInfo(getView());
        showCoordinateRecords();
    }

    // 显示协办记录
    private void showCoordinateRecords() {
        List<Map<String, Object>> coordinateRecords = getCoordinateRecord();
        // 如果存在协办记录
        if (null != coordinateRecords && !coordinateRecords.isEmpty()) {
            setEntryEntity(coordinateRecords);
        } else {
            // Shown when getCoordinateRecord returned null; the grid stays empty.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("\u8be5%s\u4efb\u52a1\u53ef\u80fd\u5df2\u7ecf\u88ab\u64a4\u56de\u6216\u4e0d\u652f\u6301\u67e5\u770b\u3002",
                "WorkflowViewCoordinateRecordsPlugin_0", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName()));
        }

    }

    // 获取任务的协办记录
    private List<Map<String, Object>> getCoordinateRecord() {
        String taskId = (String) getView().getFormShowParameter().getCustomParam(CUSTOMPARAM_TASKID);
        boolean containAutoCoordinate = (Boolean) getView().getFormShowParameter().getCustomParam(
            CUSTOMPARAM_CONTAINAUTOCOORDINATE);
        List<IApprovalRecordItem> coordinateRecords = CoordinateRecordUtil.getCoordinateRecordsWithoutTag(taskId,
            containAutoCoordinate);
        if (null != coordinateRecords && !coordinateRecords.isEmpty()) {
            // Starts with twice the record count as capacity; rows are added only for non-null
            // items.
            List<Map<String, Object>> coordinateRecordList = new ArrayList<>(coordinateRecords.size() * 2);
            Map<String, Object> coordinateRecordMap = null;
            String assignee = null;
            String coordInviteOpinion = null;
            String message = null;
            for (IApprovalRecordItem item : coordinateRecords) {
                // Null items are skipped, so there can be fewer rows than records.
                if (null == item) {
                    continue;
                }

                coordinateRecordMap = new HashMap<>(7);
                assignee = item.getAssignee();
                // When the assignee text contains the localized marker from key
                // GetCoordinatorRecordCmd_3, only the text before the first occurrence is kept.
                if (assignee.contains(ResManager.loadKDString(" \u6b63\u5728\u534f\u529e", "GetCoordinatorRecordCmd_3", "bos-wf-engine",
                    new Object[]{}))) {
                    assignee = assignee.split(ResManager.loadKDString(" \u6b63\u5728\u534f\u529e", "GetCoordinatorRecordCmd_3",
                        "bos-wf-engine", new Object[]{}))[0];
                }
                coordinateRecordMap.put("ownername", item.getOwnerName());
                coordinateRecordMap.put("assignee", assignee);
                // The cast requires each item to be an ApprovalRecordItem; any other
                // implementation throws ClassCastException.
                coordInviteOpinion = ((ApprovalRecordItem) item).getCoordInviteOpinion();
                // 先取记录上的协办意见，如果为空，则查找参与人表中的转交意见
                if (WfUtils.isEmpty(coordInviteOpinion)) {
                    // Fallback lookup in wf_participant by task id, this item's user and type
                    // "coordinate"; taskId must be a numeric string. If the row or its opinion is
                    // missing, the opinion stays empty.
                    QFilter[] filters = {new QFilter("taskid", "=", Long.valueOf(taskId)),
                        new QFilter("userid", "=", item.getUserId()), new QFilter("type", "=", "coordinate")};
                    DynamicObject coordInviteOpinionObj = BusinessDataServiceHelper.loadSingleFromCache(
                        "wf_participant", "transferopinion", filters);
                    if (null != coordInviteOpinionObj) {
                        ILocaleString coordInviteOpinionLocal = coordInviteOpinionObj
                            .getLocaleString("transferopinion");
                        if (null != coordInviteOpinionLocal) {
                            coordInviteOpinion = coordInviteOpinionLocal.toString();
                        }
                    }
                }

                coordinateRecordMap.put("coordinviteopinion", coordInviteOpinion);
                coordinateRecordMap.put("message", item.getMessage());
                String signature = item.getSignature();
                // SignatureUtils writes the signature details into the row map itself.
                SignatureUtils.handleApprovalRecordSignatureUrl(coordinateRecordMap, signature);
                coordinateRecordMap.put("time", item.getTime());
                coordinateRecordMap.put("attachments", ApprovalPluginUtil.getAttachment(item.getAttachments()));

                // The link text is set only for items that allow viewing transfer history, so only
                // those rows show a link.
                if (item.isShowTransferRecord()) {
                    coordinateRecordMap.put("viewhistorytransfer", ResManager.loadKDString("\u67e5\u770b\u8f6c\u4ea4\u5386\u53f2", "ViewApprovalRecordPlugin_6", "bos-wf-formplugin", new Object[0]));
                }
                // The user id is kept in each row because hyperLinkClick reads it back by row
                // index.
                coordinateRecordMap.put("userid", item.getUserId());
                coordinateRecordList.add(coordinateRecordMap);
            }
            return coordinateRecordList;
        } else {
            // Null, not an empty list, is the signal for showCoordinateRecords to show the tip.
            return null;
        }
    }

    private void setEntryEntity(List<Map<String, Object>> entryEntityDatas) {
        ApprovalPluginUtil.setEntryEntity(getView(), ENTRYENTITY, entryEntityDatas);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String taskId = (String) getView().getFormShowParameter().getCustomParam(CUSTOMPARAM_TASKID);
        int currentRowIndex = hyperLinkClickEvent.getRowIndex();
        // The clicked row's userid, stored during loading, picks whose transfer history is opened
        // for the form's task.
        String userId = (String) getView().getModel().getValue("userid", currentRowIndex);

        ApprovalPluginUtil.showTransferRecord(getView(), taskId, userId, true);
    }

}
