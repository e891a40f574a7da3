/*
 * Backs the mobile popup where an approver enters an opinion and submits a task.
 * afterCreateNewData reads the form's custom params, hands them to the parent for the page cache
 * and prepares the form by audit type: a default reject node, hidden panels for terminate,
 * attachments, signature and default opinion text. The submit button runs
 * beforeshowSubmitDataForMob, which checks opinion and signature for terminate. For other types it
 * checks fork rejects, participation and undone coordinate records before calling the parent's
 * showSubmitDataForMob. confirmCallBack and closedCallBack resume that path after a user confirms
 * a dialog or closes the sensitive-field form.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 流程业务窗体移动审批意见抛窗Plugin
 */
public class ApprovalOpinionDetailMobPlugin extends ApprovalPluginNew{

    /**审批意见**/
    private static final String TEXTAREAFIELD_MSG = "textareafield_msg";
    /**提交按钮**/
    private static final String MBARITEMAP_SUBMIT = "mbaritemap_submit";

    @Override
    public void initialize() {
        // Without this registration click() never receives the submit bar item.
        this.addClickListeners(new String[] {MBARITEMAP_SUBMIT});
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        //获取参数信息
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // params is dereferenced directly below, so the form must be opened with custom params.
        Map<String, Object> params = parameter.getCustomParams();
        logger.info("ApprovalOpinionDetailMobPlugin.afterCreateNewData 接收的参数 params:" + params);
        // 设置pageCache数据
        super.setPageCacheData(params);
        // auditType picks one of three setups: reject or forceReject, terminate, or any other
        // value.
        String auditType = (String)params.get("auditType");
        if("reject".equals(auditType) || "forceReject".equals(auditType)){
            //驳回需要选择驳回节点
            Map<String, Object> getNextNodeMap = (Map<String, Object>)params.get("getNextNodeMap");
            if(WfUtils.isNotEmptyForMap(getNextNodeMap)){
                List<Map<String, Object>> nextNodeMapList = (List<Map<String, Object>>)getNextNodeMap.get("nextNodeMapList");
                if(WfUtils.isNotEmptyForCollection(nextNodeMapList)){
                    // The first candidate node is cached as JSON under "<auditNumber>_currentrow";
                    // with auditNumber "A1" the key is "A1_currentrow", and a missing auditNumber
                    // gives "null_currentrow" through string concatenation.
                    this.getPageCache().put(params.get("auditNumber") + "_currentrow", SerializationUtils.toJsonString(nextNodeMapList.get(0)));
                }
                Object dataItems = getNextNodeMap.get("dataItems");
                if(null != dataItems){
                    this.getPageCache().put("dataItems", SerializationUtils.toJsonString(dataItems));
                }
                // The default back-to node is the nextNodeValue of that same first list entry.
                if(WfUtils.isNotEmptyForCollection(nextNodeMapList)){
                    //设置驳回节点信息
                    String nextNodeId = (String)nextNodeMapList.get(0).get("nextNodeValue");
                    showRejectBackToNode(auditType, nextNodeId);
                }
            }
            initProcessAttachment();
        }else if("terminate".equals(auditType)){
            // Terminate only hides the attachment and back-to-node panels and skips
            // initProcessAttachment.
            this.getView().setVisible(false, new String[]{"flexpanel_procattach", "backtonodepanel"});
        }else{
            initProcessAttachment();
            // Non-reject types pass the literal string "null" as the node id, not a null
            // reference.
            showRejectBackToNode(auditType, "null");
        }
        
		// 加载流程签名
		ApprovalPluginUtil.initSignatureFP(this.getView());
        
        //审批意见自定义事件
        this.trigAfterCreatNewDataForApprovalCustomEvent();
        
        // 默认审批意见
		ILocaleString auditText = this.getAuditText(params);
		// A null config flag counts as false, so the default opinion is filled only when the flag
		// is true or the type is approve.
		Boolean ignoreNextNode = WfConfigurationUtil.ignoreNextNode("ignoredefaultadvice");
        if((ignoreNextNode != null && ignoreNextNode.booleanValue()) || "approve".equals(auditType)) {
        	this.getModel().setValue(TEXTAREAFIELD_MSG, auditText.getLocaleValue());
        }
    }
         
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The parent prepares the parameter first, then extra node-template plugins are added
        // before the form is shown.
        super.preOpenForm(e);
        ApprovalPluginUtil.addExtraNodeTplApprovalPluginsBeforeShowForm(e.getFormShowParameter());
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control)evt.getSource();
        String key = ctl.getKey();
        logger.info("ApprovalOpinionDetailMobPlugin.click 事件：" + key);
        switch (key) {
            //提交
            case MBARITEMAP_SUBMIT:
            	beforeshowSubmitDataForMob();
                break;
            default:
                break;
        }
    }
    
    /**
     * 提交任务
     */
    private void beforeshowSubmitDataForMob() {
    	// The audit type is read from the show parameter each time, not from the page cache.
    	String auditType = (String)this.getView().getFormShowParameter().getCustomParam("auditType");
    	if("terminate".equals(auditType)){
            //终止需要校验意见和签名完整性，不通过则提示并返回
            ILocaleString approvalMsg = (ILocaleString)this.getModel().getValue(TEXTAREAFIELD_MSG);
            // Both the field value and its localized text must be non-blank, otherwise a tip is
            // shown and nothing is submitted.
            if(StringUtils.isBlank(approvalMsg) || StringUtils.isBlank(approvalMsg.getLocaleValue())){
               this.getView().showTipNotification(ResManager.loadKDString("请填写“审批意见”。", "ApprovalOpinionDetailMobPlugin_5", "bos-wf-formplugin", new Object[0]));
               return;
            }
            //强制签名校验
            boolean checkResult = ApprovalPluginUtil.checkForceSignature(this.getView(), "signaturefield");
            // A true result from the forced-signature check stops the submission here.
            if(checkResult){
              return;
            }
            //触发中止提交任务自定义事件
            this.trigTerminalBeforeSubmitCustomEventOrClose(approvalMsg.getLocaleValue());
        } else{
			// 执行驳回动作时 判断当前任务是否为fork内部分支，若是则判断fork内部是否已经有驳回的动作
			if ("reject".equalsIgnoreCase(auditType) || "forceReject".equalsIgnoreCase(auditType)) {
				// 驳回动作需要的processInstanceId从页面缓存获取
                Long processInstanceId = WfUtils.normalizeId(this.getPageCache().get("processInstanceId"));
				 // The fork-branch reject check is skipped when no process instance id is cached.
				 if (WfUtils.isNotEmpty(processInstanceId)) {
					String taskdefinitionkey = (String) this.getPageCache().get("taskdefinitionkey");
					// True means another branch inside the same fork already rejected, so this
					// reject is refused with a tip shown for 3000 ms.
					boolean removeReject = getTaskService().judgeForkTaskCanReject(processInstanceId, taskdefinitionkey);
					if (removeReject) {
						this.getView().showTipNotification(ResManager.loadKDString("当前节点为分支内部节点，已经有其他分支节点驳回，暂时不能驳回。", "ApprovalPagePluginNew_22",
								"bos-wf-formplugin", new Object[0]), 3000);
						return;
					}
				}
			}
        	//协同任务操作权限校验，根据当前人员判断是否为任务参与人
        	String taskId = (String) this.getView().getFormShowParameter().getCustomParam("taskid");
        	// An empty task id is passed as a null id to the participant check.
        	boolean isParticipant = CoordinateRecordUtil.isParticipant(WfUtils.isEmpty(taskId) ? null : Long.valueOf(taskId), RequestContext.get().getUserId(), "participant");
        	if (!isParticipant) {
            	this.getView().showErrorNotification(WFMultiLangConstants.getIsNotTaskParticipant());
            	return;
        	}
        	//判断当前节点是否存在未处理的协同任务
        	boolean isExistUndoCoordinateRecord = CoordinateRecordUtil.getIsExistUndoCoordinateRecord(taskId);
        	// With undone coordinate records the user must confirm first; the callback id
        	// "callBack_isContainUndoCoordinate" makes confirmCallBack submit directly without
        	// repeating these checks.
        	if (isExistUndoCoordinateRecord) {
				this.getView().showConfirm(String.format(ResManager.loadKDString("当前任务包含未处理的“%s”任务，是否继续提交？", "ApprovalOpinionDetailMobPlugin_3", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName()),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callBack_isContainUndoCoordinate"));
				return;
        	}
            super.showSubmitDataForMob(this.getView(),(ILocaleString)this.getModel().getValue(TEXTAREAFIELD_MSG));
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult callBackResult = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The value is boxed from a boolean expression, so it is never null; Yes or OK counts as
        // confirmation.
        Boolean callBackSure = MessageBoxResult.Yes.equals(callBackResult) || MessageBoxResult.OK.equals(callBackResult);
        if(null != callBackSure && callBackSure.booleanValue()){
            if(callBackId.equals("confirmCallBackIdForValidator")){
                //业务窗体合法性校验弹窗确认
                String operation = this.getPageCache().get("confirmCallBackIdForValidator");
                //设置业务窗体校验通过标示
                this.getPageCache().put("confirmCallBackIdForValidator" + operation, String.valueOf(true));
                super.showSubmitDataForMob(this.getView(),(ILocaleString)this.getModel().getValue(TEXTAREAFIELD_MSG));
            }else if(callBackId.equals("isSubmitWhenNoNextPerson")){
                //非结束节点提交无下一节点处理人，是否强制提交
                this.getPageCache().put(callBackId, callBackSure.toString());
                super.showSubmitDataForMob(this.getView(),(ILocaleString)this.getModel().getValue(TEXTAREAFIELD_MSG));
            }else if(callBackId.equals("callBack_isContainUndoCoordinate")){
                //存在未处理协同任务时确认继续提交
                super.showSubmitDataForMob(this.getView(),(ILocaleString)this.getModel().getValue(TEXTAREAFIELD_MSG));
        	}else if(callBackId.equals("submitDeleTaskRecall")){
                // After the delegation-recall confirmation the whole check chain runs again, not
                // only the final submit.
                this.beforeshowSubmitDataForMob();
            }
        }else{
            // Cancel or any other result leaves the form open without submitting.
            return;
        }
    }
    
    /**
     * 获取默认意见
     * @param params
     * @return
     */
    private ILocaleString getAuditText(Map<String, Object> params){
        // Both ids are parsed with Long.valueOf, so the page cache must hold numeric strings for
        // them before this runs.
        String auditNumber = (String)params.get("auditNumber");
        String processInstanceId = (String)this.getPageCache().get("processInstanceId");
        String processDefinitionId = (String)this.getPageCache().get("processDefinitionId");
        String nodeId = (String)this.getPageCache().get("taskdefinitionkey");
        return PluginUtil.getAuditText((String)auditNumber, Long.valueOf(processInstanceId), Long.valueOf(processDefinitionId), nodeId);
    }
     
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only the sensitive-field form with return data is handled; the helper copies that data
        // into the page cache and reports whether the user confirmed, and only then is submission
        // retried through the full check chain.
        if ((e.getReturnData() != null) && "WfSensitiveCallBackFlag".equals(e.getActionId())) {
            //更新数据到缓存中
            boolean isConfirm = ApprovalPluginUtil.setCloseSensitiveFieldPageData(e.getReturnData(), this.getPageCache());
            if(isConfirm){
                //重新提交
                this.beforeshowSubmitDataForMob();
            }
        }
    }
}
