/*
 * Shows a business document's workflow approval records as rows in an entry grid. The rows can
 * also open transfer-history and coordination-history forms. On new data it reads the business key
 * and entity number from the show parameters and stores them, plus a show-all flag, in the page
 * cache, which the toolbar handlers later read back. Records come from a JSON array passed as a
 * custom parameter, or else from TaskService. getApprovalRecordForFormat flattens the record
 * groups into row maps, expanding call activities into the rows of their called instances. Each
 * entry point first injects archive route information into the view before any query runs.
 */
package kd.bos.workflow.operation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.ApprovalRecordHtmlAdapter;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

public class ViewApprovalRecordPlugin extends AbstractWorkflowPlugin implements HyperLinkClickListener {
    
    /**
     * Page cache key for the "true"/"false" string that says whether parent process instances are
     * included; it starts as "false" and only the show-all item sets it to "true", and refresh
     * reads it to keep the current mode.
     */
    private static final String PAGECACHE_SHOWALLRECORD = "showallrecord";
    /**
     * Key of the entry grid that receives the rows and raises the hyperlink clicks handled here.
     */
    private static final String CONTROLLER_ENTRYENTITY = "entryentity";
    /**业務主鍵id*/
    public static final String PAGECACHE_BUSINESSKEY = "businessKey";
    /**实体编码*/
    public static final String PAGECACHE_ENTITYNUMBER = "entityNumber";
    private static final String CONTROLLER_TOOLBARAP = "toolbarap";
    
    /**
     * Custom parameter with the number of process instances already covered by the opening view;
     * show-all compares it with the number of parent instances found.
     */
    public static final String PROCESSINSTANCECOUNT = "processInstanceCount";
    /**
     * Custom parameter holding preloaded record groups as a JSON array; it is used only in the
     * non-all mode, and refresh removes it so the next render queries afresh.
     */
    public static final String APPROVALRECORDGROUPS = "approvalRecordGroups";

    @Override
    public void registerListener(EventObject e) {
        // Without these registrations itemClick and hyperLinkClick would never be called for the
        // toolbar and the grid.
        this.addItemClickListeners(new String[]{CONTROLLER_TOOLBARAP});
        EntryGrid approvalRecordEntryGrid = this.getControl(CONTROLLER_ENTRYENTITY);
        approvalRecordEntryGrid.addHyperClickListener(this);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        //处理档案服务
        ArchiveFormService.create().injectArchiveRouteInfo(this.getView());
        
        // An empty business key stops here, before anything is cached, so the page cache keys stay
        // unset and no rows are shown.
        String businessKey = (String)this.getView().getFormShowParameter().getCustomParam(PAGECACHE_BUSINESSKEY);
        if(WfUtils.isEmpty(businessKey)) {
            this.getView().showErrorNotification(ResManager.loadKDString("“单据ID”字段数据为空，请检查配置。", "ViewApprovalRecordOp_2", "bos-wf-formplugin", new Object[0])); 
            return;
        }
        String entityNumber=(String)this.getView().getFormShowParameter().getCustomParam(PAGECACHE_ENTITYNUMBER);
        this.getPageCache().put(PAGECACHE_BUSINESSKEY, businessKey);
        this.getPageCache().put(PAGECACHE_ENTITYNUMBER, entityNumber);
        
        // The initial mode is "false", so the first render may reuse the preloaded groups passed
        // by the caller.
        this.getPageCache().put(PAGECACHE_SHOWALLRECORD, "false");
        
        // A null instance list lets getApprovalRecord try the preloaded groups before querying.
        this.showApprovalRecord(false, null);
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        
        if(null == evt) {
            return;
        }
        
      //处理档案服务
        ArchiveFormService.create().injectArchiveRouteInfo(this.getView());
        
        String id = evt.getItemKey();
        
        switch(id) {
        //显示全部记录
            case "baritem_showallrecord" :
                // A second show-all click after a successful one only repeats the notification and
                // does not query again.
                if("true".equals(this.getPageCache().get(PAGECACHE_SHOWALLRECORD))) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("已显示全部审批记录。", "ViewApprovalRecordPlugin_5", "bos-wf-formplugin", new Object[0])); 
                    return;
                }
                
                TaskService taskService = super.getTaskService();
                // Fetches the parent process instances linked to the cached business key and
                // entity, limited to the listed columns and sorted on createdate, and passes them
                // to the full-record query.
                List<HistoricProcessInstanceEntity> entities = 
                    taskService.getParentProcessInstanceInfo(this.getPageCache().get(PAGECACHE_BUSINESSKEY), 
                                                                    this.getPageCache().get(PAGECACHE_ENTITYNUMBER),
                                                                    "processinstanceid,processdefinitionid,createdate,endtype",
                                                                    "createdate",false);
                
                // Integer.equals matches only when the custom parameter is an Integer with the
                // same value; for example, 2 instances found and a count of 2 passed means nothing
                // new exists, so the flag is left unchanged. A null result falls through to a full
                // render with a null list.
                if(null != entities && Integer.valueOf(entities.size()).equals(this.getView().getFormShowParameter().getCustomParam(PROCESSINSTANCECOUNT))) {
                  this.getView().showSuccessNotification(ResManager.loadKDString("已显示全部审批记录。", "ViewApprovalRecordPlugin_5", "bos-wf-formplugin", new Object[0]));
                  return;
                }
                    
                // The flag is set before rendering so that a later refresh keeps showing all
                // records.
                this.getPageCache().put(PAGECACHE_SHOWALLRECORD, "true");
                this.showApprovalRecord(true, entities);
                
                break;
                
            case "baritem_refresh" :
                // Dropping the preloaded groups makes getApprovalRecord fall back to TaskService,
                // so refresh reflects the current state rather than the data the form was opened
                // with.
                this.getView().getFormShowParameter().getCustomParams().remove(APPROVALRECORDGROUPS);
                this.showApprovalRecord(Boolean.parseBoolean(this.getPageCache().get(PAGECACHE_SHOWALLRECORD)), null);
                break;
                
            default :
                break;
        }
        
    }
    
    /**
     * Renders the rows or, when there are none, shows a tip and leaves the grid untouched.
     */
    private void showApprovalRecord(boolean allRecord, List<HistoricProcessInstanceEntity> processInstances) {
        
        List<Map<String, Object>> approvalRecords = this.getApprovalRecord(allRecord, processInstances);
        
        if(null == approvalRecords || approvalRecords.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("该单据没有流程审批记录。", "ViewApprovalRecordPlugin_0", "bos-wf-formplugin", new Object[0])); 
            return;
        }
        this.setEntryEntity(approvalRecords);
    }
    
    /**
     * Builds the row maps, preferring preloaded groups in the non-all mode. The TaskService query
     * runs when all records are wanted, when the parameter is absent or not a JSON array, or when
     * it yields no groups.
     */
    private List<Map<String, Object>> getApprovalRecord(boolean allRecord, List<HistoricProcessInstanceEntity> processInstances) {
        List<IApprovalRecordGroup> approvalRecordGroups = null;
        Object approvalRecordGroupsObj = null;
        if(!allRecord) {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            approvalRecordGroupsObj = parameter.getCustomParam(APPROVALRECORDGROUPS);
            if(null != approvalRecordGroupsObj) {
                approvalRecordGroups = this.transformRecordFromParameter(approvalRecordGroupsObj);
            }
        }
        if(null == approvalRecordGroups || approvalRecordGroups.isEmpty()) {
            approvalRecordGroups = this.getTaskService().queryApprovalRecord(this.getPageCache().get(PAGECACHE_BUSINESSKEY), this.getPageCache().get(PAGECACHE_ENTITYNUMBER),allRecord,processInstances);
        }
        
        return getApprovalRecordForFormat(approvalRecordGroups);
        
    }
    
    /**
     * Rebuilds record groups and items from the JSON array sent as a custom parameter. Returns
     * null when the object is not a JSONArray. Entries that are null or not JSON objects are
     * skipped at each level, so the result may hold fewer groups than the array.
     */
    private List<IApprovalRecordGroup> transformRecordFromParameter(Object approvalRecordGroupsObj) {
        List<IApprovalRecordGroup> groups;
        JSONArray jsonArrayGroup;
        JSONObject jsonObjGroup;
        JSONArray jsonArrayItem;
        JSONObject jsonObjItem;
        JSONArray jsonArrayItemAttachments;
        JSONObject jsonObjItemAttachments;
        ApprovalRecordGroup group;
        List<IApprovalRecordItem> items;
        ApprovalRecordItem item;
        List<ApprovalAttachmentInfo> attachmentInfos;
        ApprovalAttachmentInfo attachmentInfo;
        if(!(approvalRecordGroupsObj instanceof JSONArray)) {
            return null;
        }
        jsonArrayGroup = (JSONArray)approvalRecordGroupsObj;
        jsonObjGroup = null;
        jsonArrayItem = null;
        jsonObjItem = null;
        jsonArrayItemAttachments = null;
        jsonObjItemAttachments = null;
        groups = new ArrayList<>(jsonArrayGroup.size());
        group = null;
        items = null;
        item = null;
        attachmentInfos = null;
        attachmentInfo = null;
        for(Object jObj : jsonArrayGroup) {
            if(null == jObj || !(jObj instanceof JSONObject)) {
                continue;
            }
            jsonObjGroup = (JSONObject)jObj;
            group = new ApprovalRecordGroup();
            group.setActivityName(jsonObjGroup.getString("activityName"));
            group.setThroughRule(jsonObjGroup.getString("throughRule"));
            group.setShowAutoCoordinate(jsonObjGroup.getBoolean("showAutoCoordinate"));
            group.setGroupDecisionType(jsonObjGroup.getString("groupDecisionType"));
            // A group whose children array is missing or empty is still added, but with no
            // children set; getApprovalRecordForFormat later skips it.
            jsonArrayItem = jsonObjGroup.getJSONArray("children");
            if(null != jsonArrayItem && !jsonArrayItem.isEmpty()) {
                items = new ArrayList<>(jsonArrayItem.size());
                for(Object jObjItem : jsonArrayItem) {
                    if(null == jObjItem || !(jObjItem instanceof JSONObject)) {
                        continue;
                    }
                    item = new ApprovalRecordItem();
                    jsonObjItem = (JSONObject)jObjItem;
                    item.setActivityName(jsonObjItem.getString("activityName"));
                    item.setSubactivityname(jsonObjItem.getString("subactivityname"));
                    item.setAssignee(jsonObjItem.getString("assignee"));
                    item.setResult(jsonObjItem.getString("result"));
                    item.setMessage(jsonObjItem.getString("message"));
                    item.setAddSignMsg(jsonObjItem.getString("addSignMsg"));
                  //获取审批意见签名相关数据              
                    String signature = jsonObjItem.getString("signature");
                    // SignatureUtils receives the raw signature string and sets the signature data
                    // on the item itself; getApprovalRecordForFormat later reads it back through
                    // getSignature.
                    SignatureUtils.handleApprovalRecordSignatureUrl(item, signature);
                    
                    item.setTime(jsonObjItem.getString("time"));
                    item.setNodeType(jsonObjItem.getString("nodeType"));
                    item.setDelegate(jsonObjItem.getBoolean("delegate"));
                    item.setShowTransferRecord(jsonObjItem.getBoolean("showTransferRecord"));
                    item.setCoordinate(jsonObjItem.getBoolean("coordinate"));
                    item.setTaskId(jsonObjItem.getString("taskId"));
                    item.setUserId(jsonObjItem.getLong("userId"));
                    item.setCallActivity(jsonObjItem.getBoolean("callActivity"));
                    item.setProcInstId(jsonObjItem.getString("procInstId"));
                    item.setHandleState(jsonObjItem.getString("handleState"));
                    item.setProcDefId(jsonObjItem.getString("procDefId"));
                    
                    // Only each attachment's id is copied; the item's attachment list stays unset
                    // when the array is missing or empty.
                    jsonArrayItemAttachments = jsonObjItem.getJSONArray("attachments");
                    if(null != jsonArrayItemAttachments && !jsonArrayItemAttachments.isEmpty()) {
                        attachmentInfos = new ArrayList<>(jsonArrayItemAttachments.size());
                        for(Object attachmentObj : jsonArrayItemAttachments) {
                            if(null == attachmentObj || !(attachmentObj instanceof JSONObject)) {
                                continue;
                            }
                            jsonObjItemAttachments = (JSONObject)attachmentObj;
                            attachmentInfo = new ApprovalAttachmentInfo();
                            attachmentInfo.setId(jsonObjItemAttachments.getString("id"));
                            
                            attachmentInfos.add(attachmentInfo);
                        }
                        
                        item.setAttachments(attachmentInfos);
                    }
                    
                    items.add(item);
                }
                
                group.setChildren(items);
            }
            
            groups.add(group);
        }
        
        return groups;
    }
    
    /**
     * Turns groups into one row map per item; returns null for a null or empty list. Process
     * definition ids are first collected and looked up in a single call to learn which are
     * subprocesses. Long.valueOf throws on a non-numeric id.
     */
    private List<Map<String, Object>> getApprovalRecordForFormat(List<IApprovalRecordGroup> approvalRecordGroups) {
        
        if(null == approvalRecordGroups || approvalRecordGroups.isEmpty()) {
            return null;
        }
        
        Set<Long> procDefIds= new HashSet<>(approvalRecordGroups.size());
        for(IApprovalRecordGroup approvalRecordGroup : approvalRecordGroups) {
            List<IApprovalRecordItem> childrens =  approvalRecordGroup.getChildren();
            if(childrens != null && !childrens.isEmpty()) {
                for(IApprovalRecordItem children : childrens) {
                    String procDefId = children.getProcDefId();
                    if(WfUtils.isNotEmpty(procDefId)) {
                        procDefIds.add(Long.valueOf(procDefId));
                    }
                }
            }
        }

        WorkflowService service = (WorkflowService)ServiceFactory.getService(WorkflowService.class);
        RepositoryService repositoryService = service.getRepositoryService();
        List<ProcessDefinitionEntity> procDefIdEntitys = repositoryService.findProcDefByIds(new ArrayList<>(procDefIds));
        Map<String, Boolean> procDefIdAndSubProcessMap = new HashMap<>(procDefIdEntitys.size());
        for(ProcessDefinitionEntity procDefIdEntity : procDefIdEntitys) {
            // Only definitions whose primary-subprocess value is "sub" enter the map, so rows of
            // other definitions get a null "issubprocess".
            if("sub".equals(procDefIdEntity.getPrimarySubprocess())) {
                procDefIdAndSubProcessMap.put(String.valueOf(procDefIdEntity.getId()), Boolean.TRUE);
            }
        }
        
        // Capacity guess of two rows per group; the list grows as needed.
        List<Map<String, Object>> approvalRecordList = new ArrayList<Map<String, Object>>(approvalRecordGroups.size() * 2);
        
        Map<String, Object> approvalRecordMap = null;
        List<IApprovalRecordItem> items = null;
        StringBuilder taskAttribute = null;
        String viewhistorytransfer = null;
        String viewhistorycoordinate = null;// 协办图标
        String activityName = null;
        List<IApprovalRecordGroup> approvalRecordItemsForCallActivities = null;
        List<Map<String, Object>> approvalRecordItemsForCallActivityList = null;
        String message = null;
        String messageForAddSign = null;
        Tips tips = new Tips();
        String nodeType = null;
        ApprovalRecordItem recordItem = null;
        for(IApprovalRecordGroup group : approvalRecordGroups) {
            if(null == group) {
                continue;
            }
            items = group.getChildren();
            if(null == items || items.isEmpty()) {
                continue;
            }
            
            if(null == items || items.isEmpty()) {
                continue;
            }
            for(IApprovalRecordItem item : items) {
                if(null == item) {
                    continue;
                }
                recordItem = (ApprovalRecordItem)item;
                
                // A call-activity item produces no row of its own; the records of the instance it
                // started are queried and formatted by a recursive call, and their rows are
                // inserted at this point, so nested calls expand one level per recursion.
                if(recordItem.isCallActivity()) {
                    approvalRecordItemsForCallActivities = this.getTaskService().queryApprovalRecord(Long.valueOf(recordItem.getProcInstId()), null);
                    approvalRecordItemsForCallActivityList = this.getApprovalRecordForFormat(approvalRecordItemsForCallActivities);
                    if(null != approvalRecordItemsForCallActivityList && !approvalRecordItemsForCallActivityList.isEmpty()) {
                        approvalRecordList.addAll(approvalRecordItemsForCallActivityList);
                    }
                    
                    continue;
                }
                
                approvalRecordMap = new HashMap<String, Object>(9);
                // Name fallback order: the item's sub-activity name, then its activity name, then
                // the group's activity name.
                activityName = item.getSubactivityname();
                if(WfUtils.isEmpty(activityName)) {
                    activityName = item.getActivityName();
                }
                if(WfUtils.isEmpty(activityName)) {
                    activityName = group.getActivityName();
                }
                approvalRecordMap.put("activityname", activityName);
                approvalRecordMap.put("assignee", item.getAssignee());
                approvalRecordMap.put("result", item.getResult());
                message = item.getMessage();
                messageForAddSign = item.getAddSignMsg();
                if(WfUtils.isNotEmpty(messageForAddSign)) {
                    // The add-sign note is appended on a new line; for example, message "OK" and
                    // note "n" give "OK\r\nn", and an empty message gives just "n".
                    message = WfUtils.isEmpty(message) ? messageForAddSign : message + "\r\n" +messageForAddSign;
                }
                //防止xss注入
                approvalRecordMap.put("message", null == message ? "" : ApprovalRecordHtmlAdapter.filterHtml(message));
                // The time is blanked while the group's decision type is empty or "wait".
                approvalRecordMap.put("formatstrtime", WfUtils.isEmpty(group.getGroupDecisionType()) || 
                                                                                            "wait".equals(group.getGroupDecisionType()) ? "" : item.getTime());
                
                nodeType = item.getNodeType();
                // The through-rule column is filled only when the node type contains the literal
                // "YunzhijiaTask".
                if(null != nodeType && nodeType.contains("YunzhijiaTask")) {
                    approvalRecordMap.put("throughrule", group.getThroughRule());
                }
                
                // The task attribute holds space-separated labels in the order delegate then
                // transfer, for example "委托 转交" when both apply.
                taskAttribute = new StringBuilder();
                
                if (item.isDelegate()) {
                    taskAttribute.append(ResManager.loadKDString("委托", "ViewApprovalRecordPlugin_3", "bos-wf-formplugin", new Object[0]));
                }
                approvalRecordMap.put("attachments", ApprovalPluginUtil.getAttachment(item.getAttachments()));
                if (item.isShowTransferRecord()) {
                    if (!taskAttribute.toString().isEmpty()) {
                        taskAttribute.append(" ");
                    }
                    taskAttribute.append(ResManager.loadKDString("转交", "ViewApprovalRecordPlugin_4", "bos-wf-formplugin", new Object[0]));
                    viewhistorytransfer = ResManager.loadKDString("查看转交记录", "ViewApprovalRecordPlugin_1", "bos-wf-formplugin", new Object[0]); 
                    approvalRecordMap.put("viewhistorytransfer", viewhistorytransfer);
                }
                // The coordination link appears when the item itself coordinates or when its group
                // shows automatic coordination; the cast requires the concrete ApprovalRecordGroup
                // type.
                if (item.isCoordinate()|| ((ApprovalRecordGroup)group).getShowAutoCoordinate()) {
                    viewhistorycoordinate = ResManager.loadKDString("查看协办记录", "ViewApprovalRecordPlugin_2", "bos-wf-formplugin", new Object[0]); 
                    approvalRecordMap.put("viewhistorycoordinate", viewhistorycoordinate);
                }
                approvalRecordMap.put("taskattribute", taskAttribute.toString());
                approvalRecordMap.put("coordinate", item.isCoordinate());
                approvalRecordMap.put("taskid", item.getTaskId());
                approvalRecordMap.put("userid", item.getUserId());
                String signature = item.getSignature();
                if (WfUtils.isNotEmpty(signature)) {
                    approvalRecordMap.put("signature", signature);
                }
                String procDefId = item.getProcDefId();
                // TRUE for items whose definition is a subprocess, otherwise null, because the map
                // stores only TRUE entries.
                approvalRecordMap.put("issubprocess", procDefIdAndSubProcessMap.get(procDefId));
                // Stored per row so hyperLinkClick can pass the group's auto-coordination flag on
                // to the coordination form.
                approvalRecordMap.put("showautocoordinate", ((ApprovalRecordGroup)group).getShowAutoCoordinate());
                
                approvalRecordList.add(approvalRecordMap);
            }
        }
        return approvalRecordList;
    }

    /**
     * 
     * 设置实体数据
     * @param entryEntityDatas
     */
    private void setEntryEntity(List<Map<String, Object>> entryEntityDatas) {
        //处理数据
        ApprovalPluginUtil.setEntryEntity(this.getView(), CONTROLLER_ENTRYENTITY, entryEntityDatas);
    }
  
    /**
     * 
     * 超链接点击事件
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Each guard returns silently, so a click that arrives without an event, view or model
        // does nothing.
        if(null == hyperLinkClickEvent) {
            return;
        }
        
        if(null == this.getView()) {
            return;
        }
        
        IDataModel model = this.getView().getModel();
        
        if(null == model) {
            return;
        }
        
        //处理档案服务
        ArchiveFormService.create().injectArchiveRouteInfo(this.getView());
        
        String fieldName = hyperLinkClickEvent.getFieldName();
        int currentRowIndex = hyperLinkClickEvent.getRowIndex();
        // Task and user ids are read back from the clicked row's columns, which
        // getApprovalRecordForFormat filled from each item.
        String taskId = (String)model.getValue("taskid", currentRowIndex);
        String userId = (String)model.getValue("userid", currentRowIndex);
        
        switch(fieldName) {
            case "viewhistorytransfer" :
                ApprovalPluginUtil.showTransferRecord(this.getView(), taskId, userId, false);
                break;
                
               // 协办记录
               case "viewhistorycoordinate" :
                   // The row's stored auto-coordination flag tells the coordination form whether
                   // to include automatic coordination records.
                   this.showCoordinateRecord(taskId, (Boolean)model.getValue("showautocoordinate", currentRowIndex));
                   break;
                
            default :
                break;
        }
    }

    // 查看协办记录
    private void showCoordinateRecord(String taskId, boolean containAutoCoordinate) {
        // Opens the coordination history form as a modal window. setArchiveRouteInfo copies this
        // view's archive routing into the new form's parameter before it is shown.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_viewcoordinaterrecord");
        parameter.setCustomParam("taskid", taskId);
        parameter.setCustomParam("containAutoCoordinate", containAutoCoordinate);
        //处理档案服务
        ArchiveFormService.create().setArchiveRouteInfo(this.getView(), parameter);
        this.getView().showForm(parameter);
    }
    
    
}
