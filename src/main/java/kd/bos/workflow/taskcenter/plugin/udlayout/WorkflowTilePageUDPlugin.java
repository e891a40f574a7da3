/*
 * Drives a tiled workflow approval page that shows every decision option as a radio group and, for
 * the chosen option, either a list of next nodes or a reject-target combo. The current decision
 * lives in a field and is also stored as JSON under "currDecisionOption" in the page cache, so
 * later click events restore it from there before refreshing panels. Changing the radio value or
 * pressing the next-node buttons re-runs initNextNode, which toggles panels and fills the
 * next-node entry or the back-to combo. The submit button checks attachments and reject targets
 * and then calls handleTask; the coordinate button instead validates an opinion and signature and
 * sends a coordinate reply. A "wf_participant" permission check gates both radio changes and
 * clicks.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.taskcenter.plugin.udlayout.bus.WFApprovalPageUDTiFullBUS;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.NextNodeVo;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * Page plugin whose visibility logic depends on the cache flag read through
 * WFApprovalPageUDTiFullBUS.getShowStatus, which starts the next-node list collapsed until the
 * user asks for it.
 */
public class WorkflowTilePageUDPlugin extends AbstractApprovalPageUDPlugin {
    //当前选中的决策点
    private DecisionOption curDecisionOption;

    //决策项单选组
    protected final static String RADIOGROUPFIELD = "designradiogroupfield";
    //决策点面板
    protected final static String DECISIONFLEXPANELAP = "decisionflexpanelap";

    //展示操作人面板
    protected final static String NEXTNODEFLEXPANELAP = "nextnodeflexpanelap";

    //动态驳回节点面板
    protected final static String BACKTOFLEXPANELAP = "backtoflexpanelap";

    //动态驳回节点组合框
    protected final static String BACKTOCOMBOFIELD = "backtocombofield";
    //驳回节点面板
    protected final static String FLEXPANEL_BACKTONODE = "backtonodepanel";
    //驳回节点
    protected final static String REJECTNODECOMBOFIELD = "backtocombofield";
    //提交按钮
    protected final static String SUBMIT_BUTTON = "submit_button";
    /**
     * Key of the coordinate reply button; click handles it separately from the normal submit path.
     */
    protected final static String BTNSUBMIT_TASKCOORDINATE = "btnsubmit_taskcoordinate";
    /**
     * Model field holding the coordinate attachments; initCoordinateData fills it and submitData
     * and the coordinate reply read it.
     */
    protected static final String ATTACHMENTPANELAP = "attachmentpanelap";
    //附件面板
    protected static final String ATTACHMENTPANEL = "attachmentpanel";
    protected static final String PARTICIPANTVARIABLE = "participantvariable";
    @Override
    public void initialize() {
        // These four keys are exactly the ones dispatched in click; a key that is not registered
        // here never reaches that method.
        addClickListeners(new String[] { SUBMIT_BUTTON, BTNSUBMIT_TASKCOORDINATE, "show_next_node_user", "appointnextparticipant"});
    }

    @Override
    public void coordinateTaskShowAndHideen(){
        super.coordinateTaskShowAndHideen();
        // In coordinate mode the decision, next-node and reject panels and the normal submit
        // button are hidden, so the decision flow cannot be used.
        this.getView().setVisible(Boolean.FALSE,new String[]{DECISIONFLEXPANELAP, NEXTNODEFLEXPANELAP, BACKTOFLEXPANELAP, "submit_button"});
    }

    @Override
    protected void auditTaskShowAndHideen(){
        super.auditTaskShowAndHideen();
        // Boolean.parseBoolean returns false for a missing cache entry, so absent flags leave the
        // subscribe controls as the parent set them.
        Boolean isBackToBackVote = Boolean.parseBoolean(getPageCache().get("isBackToBackVote"));
        Boolean isYunzhijiaTask = Boolean.parseBoolean(getPageCache().get("isYunzhijiaTask"));
        // Subscribe controls are shown only for a task cached as isYunzhijiaTask that is not a
        // back-to-back vote.
        if(!isBackToBackVote && isYunzhijiaTask){
            this.getView().setVisible(Boolean.TRUE, new String[]{"subscribepanel", "subscribe"});
        }
    }

    @Override
    protected void initCoordinateData() {
        super.initCoordinateData();

        // Relabels the tile panel and the message and attachment labels with coordinate wording
        // instead of approval wording.
        Map<String, Object> prop = new HashMap(1);
        prop.put("text", WfUtils.getPromptWordLocaleString("协办处理", "WorkflowTilePageUDPlugin_4", "bos-wf-formplugin"));
        this.getView().updateControlMetadata("flexpanel_tileapproval", prop);
        Label msgLabel = (Label)this.getView().getControl("msglabelap");
        msgLabel.setText(ResManager.loadKDString("协办意见", "WorkflowTilePageUDPlugin_2", "bos-wf-formplugin"));
        Label attachmentLabel = (Label)this.getView().getControl("attachmentlabelap");
        attachmentLabel.setText(ResManager.loadKDString("协办附件", "WorkflowTilePageUDPlugin_3", "bos-wf-formplugin"));

        // Preloads the attachments the current user already added to this task's coordinate
        // record, so reopening the page shows them again.
        Object[] attIds = CoordinateRecordUtil.getCoordinateAttachments(this.getPageCache().get("taskId"), RequestContext.get().getUserId());
        this.getModel().setValue("attachmentpanelap", attIds);
    }

    protected void initApproveProcessAttachment() {
        // After the parent's setup, also binds the process attachments to the ATTACHMENTPANEL
        // control.
        super.initApproveProcessAttachment();
        initProcessAttachment(ATTACHMENTPANEL);
    }

    protected void initBackToPanle(DecisionOption decisionOption) {
        // Reject mode: the back-to panel replaces the next-node panel.
        this.getView().setVisible(Boolean.TRUE, new String[]{BACKTOFLEXPANELAP, "backtonode"});
        this.getView().setVisible(Boolean.FALSE, new String[]{NEXTNODEFLEXPANELAP});
        // Rejecting to the parent process has no node to pick, so the node selector panel is
        // hidden in that case.
        if(decisionOption.isRejectToParentProcessScene()){
            this.getView().setVisible(false, new String[]{FLEXPANEL_BACKTONODE});
        }else{
            this.showRejectBackToNode(decisionOption.getAuditType());
        }

        List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
        // For these scenes the targets are not taken from the configured options but are computed
        // at runtime from the next user-task nodes of this task and business key.
        if ("rejectToPreAuditNode".equals(decisionOption.getDecisionScene()) || decisionOption.isRejectToParentProcessScene()) {
            List<Map<String,Object>> nextNodeList = this.getNextUserTaskNode(decisionOption.getAuditType(), decisionOption.getNumber(), getFlowElement(), getPageCache().get("businesskey"), Long.valueOf(getPageCache().get("taskId")));
            rejectOptions = ApprovalPageUDUtil.getRejectPreNode(nextNodeList);
        }else {
            Long procId = Long.valueOf(this.getPageCache().get("processInstanceId"));
            // With dynamic reject, configured targets the process instance has not passed through
            // are filtered out.
            if (((AuditTask)this.getFlowElement()).isDynamicReject()) {
                rejectOptions = ApprovalPageUDUtil.filterUnFlowThrough(rejectOptions, procId);
            }

        }

        List<ComboItem> comboItems = new ArrayList();
        // When there is no target, a single placeholder item with value "reason" is added, so
        // comboItems always has at least one entry and get(0) below always finds an element.
        if (rejectOptions == null || rejectOptions.isEmpty()) {
            String nextNodeText = ResManager.loadKDString("待定（无下一步节点）", "AbstractApprovalPageUDPlugin_4", "bos-wf-formplugin");
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(nextNodeText));
            comboItem.setValue("reason");
            comboItems.add(comboItem);
        } else {
            for(SelectNodesModel rejectOption : rejectOptions) {
                String name = rejectOption.getName();
                String id = rejectOption.getItemId();
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(name));
                comboItem.setValue(id);
                comboItems.add(comboItem);
            }
        }

        ComboEdit backToComboEdit = (ComboEdit)this.getControl(BACKTOCOMBOFIELD);
        backToComboEdit.setComboItems(comboItems);
        // Preselects the first item so the combo has a value even if the user never touches it.
        this.getView().getModel().setValue(BACKTOCOMBOFIELD, comboItems.get(0).getValue());
    }

    protected void initNextNode() {
        // No decision is selected yet, so there is nothing to lay out.
        if (curDecisionOption == null) {
            return;
        }
        String addSign = (String)this.getPageCache().get("addsign");
        this.flowElement = getFlowElement();
        String auditType = curDecisionOption.getAuditType();
        // A reject on an audit task without dynamic reject follows the approve branch below,
        // showing next nodes rather than the back-to combo.
        boolean isLineReject = this.flowElement instanceof AuditTask && !((AuditTask)this.flowElement).isDynamicReject() && "reject".equals(auditType);

        // While the show flag is false, an approve decision only shows the next-node panel with
        // its expand buttons and returns before any node lookup; for example, the default approve
        // option on first load stops here.
        if (!WFApprovalPageUDTiFullBUS.getShowStatus(this.getPageCache()) && auditType.equals("approve")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1",BACKTOFLEXPANELAP});
            this.getView().setVisible(Boolean.TRUE, new String[]{NEXTNODEFLEXPANELAP,"appointnextparticipant","show_next_node_user"});
            return;
        }

        // Past this point the node details are wanted, so the expand button is hidden.
        this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap1"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"show_next_node_user"});

        // Reject and forceReject fill the back-to combo, terminate hides both panels, and any
        // other non-approve type leaves visibility unchanged.
        if (!"approve".equals(auditType) && !isLineReject) {
            if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
                this.initBackToPanle(curDecisionOption);
            } else if ("terminate".equals(auditType)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{BACKTOFLEXPANELAP, NEXTNODEFLEXPANELAP});
            }
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{NEXTNODEFLEXPANELAP});
            this.getView().setVisible(Boolean.FALSE, new String[]{BACKTOFLEXPANELAP});
            // A cached add-sign value is shown as the next-node label and replaces the node
            // lookup.
            if (addSign != null) {
                this.getModel().setValue("label_nextnode", addSign);
                return;
            }

            String auditNumber = curDecisionOption.getNumber();
            // Stores the decision so other handlers can read the option the next-node list was
            // built for.
            this.getPageCache().put("decisionOption", SerializationUtils.toJsonString(curDecisionOption));
            // Next-node lists are cached per decision number; on a miss getNextNodeInfo computes
            // them.
            String nextNodeIdAndTextListStr = this.getPageCache().get(auditNumber);
            List<Map<String, String>> nextNodeIdAndTextList = null;
            if (WfUtils.isEmpty(nextNodeIdAndTextListStr)) {
                nextNodeIdAndTextList = getNextNodeInfo(auditType, auditNumber);
            } else {
                nextNodeIdAndTextList = SerializationUtils.fromJsonStringToList(nextNodeIdAndTextListStr, Map.class);
            }

            // The back-to panel appears in the approve branch only for a line reject whose audit
            // task allows reject-and-go-back.
            this.getView().setVisible(isLineReject && ((AuditTask)this.getFlowElement()).isAllowRejectAndGoBack(), new String[]{"backtonodepanel",BACKTOFLEXPANELAP});
            ApprovalPageUDUtil.setEntryEntityForNextnode(nextNodeIdAndTextList, this.getModel());
            //转化后setNextNodeVos
            List<NextNodeVo> nextNodeVos=
                    nextNodeIdAndTextList.stream().map(new Function<Map<String, String>, NextNodeVo>() {
                        @Override
                        public NextNodeVo apply(Map<String, String> item) {
                            NextNodeVo nextNodeVo = new NextNodeVo();

                            nextNodeVo.setNextNodeId(item.get("nextNodId"));
                            nextNodeVo.setNextNodeText(item.get("nextNodeText"));
                            return nextNodeVo;
                        }
                    }).collect(java.util.stream.Collectors.toList());
            // Stores the converted list in the page cache for later page requests.
            WFApprovalPageUDTiFullBUS.setNextNodeVos(getPageCache(),nextNodeVos);
        }

    }

    @Override
    protected void initApprovalDecision() {
        super.initApprovalDecision();

        List<DecisionOption> decisionOptions = this.getDecisionOptionList();
        // Builds the radio group from the decision list and pushes it into the decision panel as
        // control metadata.
        FlexPanelAp headPanelAp = this.creatDecisionRadios(decisionOptions, DECISIONFLEXPANELAP, RADIOGROUPFIELD);
        this.getView().updateControlMetadata(DECISIONFLEXPANELAP, headPanelAp.createControl());
        // The first option whose defaultDecision property is TRUE becomes current and is cached;
        // if none is marked, the field keeps its earlier value and the radio stays unset.
        for(DecisionOption decisionOptionOne:this.getDecisionOptionList()){
            Boolean defaultDecision = (Boolean) decisionOptionOne.getPropertyValue("defaultDecision");
            if (Boolean.TRUE.equals(defaultDecision)) {
                this.curDecisionOption = decisionOptionOne;
                getPageCache().put("currDecisionOption", SerializationUtils.toJsonString(curDecisionOption));
                break;
            }
        }

        if (this.curDecisionOption != null) {
            // Setting the radio value may raise propertyChanged, which runs modifyDecision for the
            // same option.
            this.getView().getModel().setValue(RADIOGROUPFIELD, this.curDecisionOption.getNumber());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is used, which is enough for the single-valued radio group.
        Object newValue = changeData[0].getNewValue();
        switch (propName) {
            case RADIOGROUPFIELD:
                // Decision changes are ignored unless the "wf_participant" permission check
                // passes.
                if(super.canDoOperation("wf_participant",true)){
                    this.modifyDecision(newValue);
                }

                break;
        }

    }

    /**
     * Finds the option whose number equals the radio value (String.valueOf turns null into "null",
     * which then matches nothing); without a match the previous decision stays current, and the
     * panels are refreshed either way.
     */
    protected void modifyDecision(Object newValue) {
        List<DecisionOption> decisionOptionList = this.getDecisionOptionList();
        for(DecisionOption decisionOptionOne:decisionOptionList){
            if (String.valueOf(newValue).equals(decisionOptionOne.getNumber())) {
                this.curDecisionOption = decisionOptionOne;
                getPageCache().put("currDecisionOption", SerializationUtils.toJsonString(curDecisionOption));
                break;
            }
        }

        this.initNextNode();
    }

    @SuppressWarnings("unchecked")
    public void click(EventObject evt) {
        // Every click is dropped when the "wf_participant" check fails.
        if(!super.canDoOperation("wf_participant",true)){
            return;
        }
        String key = ((Control)evt.getSource()).getKey();
            // The normal submit first shows the delegate-recall confirmation page; submitData runs
            // from its callback, and the "submitDeleTaskRecall" id is also handled in
            // confirmCallBack. A submit by a non-participant matches no branch below and does
            // nothing.
            if (SUBMIT_BUTTON.equals(key) && isTaskParticipant()) {
                ApprovalPluginUtil.showRecallDelegateConfirmPage(Long.valueOf(getPageCache().get("taskId")), () -> {
                   submitData();
                }, this.getView(), "submitDeleTaskRecall");
            } else {
                if (BTNSUBMIT_TASKCOORDINATE.equals(key)) {
                    // Coordinate reply checks run in order: required fields, manual suspension,
                    // non-empty opinion, forced signature; the first failure stops processing.
                    boolean requiredValidatorSuccess = isRequiredValidatorSuccess();
                    if (!requiredValidatorSuccess) {
                        return;
                    }
                    try {
                        if (isManualSuspend()) {
                            this.getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能提交，请稍后再试或联系管理员解决。",
                                            "AbstractApprovalPageUDPlugin_14", "bos-wf-formplugin"));
                            return;
                        }
                        //审批意见
                        ILocaleString taskCoordinateOpinion = (ILocaleString) this.getModel().getValue("msg_approval");
                        if(WfUtils.isEmpty(taskCoordinateOpinion)) {
                            this.getView().showErrorNotification(ResManager.loadKDString("请按要求填写“审批意见”。",
                                            "AbstractApprovalPageUDPlugin_9", "bos-wf-formplugin"));
                            return;
                        }
                        //校验强制签署的空签名
                        boolean forceSignatureUnsigned = ApprovalPluginUtil.checkForceSignature(this.getView(), "signaturefield");
                        if(forceSignatureUnsigned){
                            return;
                        }
                        //查询协办记录是否存在
                        String taskId = (String)this.getPageCache().get("taskId");
                        // The reply is sent only while the coordinate record still exists;
                        // otherwise the user is told the task may already be handled.
                        boolean exist = CoordinateRecordUtil.coordinateRecoredIsExist(Long.parseLong(taskId));
                        if(exist){
                            // Saves bill data before the reply, then closes the page after it is
                            // sent.
                            super.saveBillInfo(new HashMap(), this.getFlowElement());
                            //获取签名信息
                            String signature = SignatureUtils.getSignatureFromModel(this.getView());
                            this.taskCoordinateReply(Long.valueOf(this.getPageCache().get("taskId")), taskCoordinateOpinion, "attachmentpanelap", signature);
                            this.showClosePage(null);
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("当前任务不存在，可能已被处理。",
                                    "ApprovalPagePluginNew_18", "bos-wf-formplugin"));
                        }

                    } catch (Exception e) {
                        logger.warn(WfUtils.getExceptionStacktrace(e));
                        this.getView().showTipNotification(ApprovalPageUDConstant.coordinateFailedStr(e.getMessage()));
                    }
                } else if ("show_next_node_user".equals(key)) {
                    // The decision is restored from the page cache before the refresh, so
                    // initNextNode sees the option last selected or defaulted.
                    String decisionStr = (String)this.getPageCache().get("currDecisionOption");
                    this.curDecisionOption = (DecisionOption)SerializationUtils.fromJsonString(decisionStr, DecisionOption.class);
                    WFApprovalPageUDTiFullBUS.setShowStatus(this.getPageCache(), true);
                    this.initNextNode();
                } else if ("appointnextparticipant".equals(key) && !WFApprovalPageUDTiFullBUS.getShowStatus(this.getPageCache())) {
                    WFApprovalPageUDTiFullBUS.setShowStatus(this.getPageCache(), true);
                    String decisionStr = (String)this.getPageCache().get("currDecisionOption");
                    this.curDecisionOption = (DecisionOption)SerializationUtils.fromJsonString(decisionStr, DecisionOption.class);
                    WFApprovalPageUDTiFullBUS.setShowStatus(this.getPageCache(), true);
                    this.initNextNode();
                }
            }

    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult callBackResult = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes or OK on the recall-confirm box submits; every other result or callback id
        // goes to the parent.
        if ((callBackResult == MessageBoxResult.Yes || callBackResult == MessageBoxResult.OK) && "submitDeleTaskRecall".equals(callBackId)) {
            this.submitData();
        } else {
            super.confirmCallBack(messageBoxClosedEvent);
        }

    }

    protected void submitData() {
        // The decision is resolved again from the radio value instead of the field, so what is
        // submitted matches what is shown.
        String auditNumber = (String)this.getModel().getValue(RADIOGROUPFIELD);
        DecisionOption decisionOption = this.getClickDecisionOption(auditNumber);
        if(decisionOption==null){
            getView().showTipNotification(ResManager.loadKDString("请检查是否选中决策项。", "WorkflowTilePageUDPlugin_1", "bos-wf-formplugin"));
            return;
        }
        List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
        String backToComboValue = (String)this.getModel().getValue(BACKTOCOMBOFIELD);

        IPageCache pageCache = getPageCache();
        DynamicObjectCollection attachmentData = (DynamicObjectCollection)this.getModel().getValue(ATTACHMENTPANELAP);
        List<Map<String, Object>> attachmentInfoList = this.getAttachmentInfoList(attachmentData);
        // Attachment info is cached before the upload check, so it is stored even when submission
        // then stops.
        pageCache.put("attachmentInfoList", SerializationUtils.toJsonString(attachmentInfoList));

        /*
       检查当前是否有上传中的文件
         */
        IPageCache cache = (IPageCache)this.getView().getService(IPageCache.class);
        String pageId = this.getView().getPageId();
        // Pending uploads are tracked in the view's page cache under keys suffixed with the page
        // id; a non-empty value for either blocks submission.
        String uploadingAttJson = cache.get("UploadingAtt" + pageId);
        String uploadingImgJson = cache.get("UploadingImg:" + pageId);
        boolean isNotSave = WfUtils.isNotEmpty(uploadingAttJson) || WfUtils.isNotEmpty(uploadingImgJson);
        if (isNotSave) {
            this.getView().showErrorNotification(ResManager.loadKDString("附件上传中，请稍后再试。", "WorkflowAttachmePlugin_1", "bos-wf-formplugin"));
            return;
        }
        //保存上传的附件
        AttachmentFieldServiceHelper.saveTempAttachments(this.getView().getPageId());

        Long processDefinitionId = Long.valueOf((String)pageCache.get("processDefinitionId"));
        Long processInstanceId = Long.valueOf((String)pageCache.get("processInstanceId"));
        String taskDefinitionKey = (String)pageCache.get("taskDefinitionKey");
        // The flow element is reloaded from the cached definition, instance and task key to read
        // the dynamic-reject setting.
        FlowElement flowElement = this.getFlowElement(processDefinitionId, processInstanceId, taskDefinitionKey);
        boolean isDynamicReject = ((AuditTask)flowElement).isDynamicReject();
        // Reject and forceReject are blocked when a non-dynamic scene has no configured targets,
        // or when dynamic reject is on and the combo is empty; for example, reject with scene
        // rejectToPreAuditNode, dynamic reject off and combo value "x" passes and is handled.
        if (("reject".equals(decisionOption.getAuditType()) || "forceReject".equals(decisionOption.getAuditType())) && (!isDynamicDecisionScene(decisionOption.getDecisionScene()) && (rejectOptions == null || rejectOptions.isEmpty()) || WfUtils.isEmpty(backToComboValue) && isDynamicReject)) {
            this.getView().showErrorNotification(ResManager.loadResFormat("请选择“驳回节点”，若无可选节点，请联系流程管理员修改流程。", "WorkFlowTilePageUDPlugin_5", "bos-wf-formplugin", new Object[0]));
        } else {
            this.handleTask(decisionOption, "tile");
        }

    }

    /**
     * Scenes whose reject targets are computed at runtime, so empty configured options do not
     * block them.
     */
    private boolean isDynamicDecisionScene(String decisionScene) {
        return "rejectToPreAuditNode".equals(decisionScene) || "rejectToParentProcEditNode".equals(decisionScene) || "rejectToParentProcPreNode".equals(decisionScene);
    }


    @Override
    protected void setRejectVariables(Map<String, Object> variablesMap) {
        // Passes any cached dynamic participants along with the reject.
        variablesMap.put("dynParticipant", getPageCache().get("dynParticipants"));
        String backToComboValue = (String)this.getModel().getValue(BACKTOCOMBOFIELD);

        // With no combo value, the first node from getNextNodeInfo for this audit type and number
        // is used; if that list is empty too, nextNodeId is stored as null.
        if(WfUtils.isEmpty(backToComboValue)){
            List<Map<String, String>> nextNodeInfo = this.getNextNodeInfo((String)variablesMap.get("auditType"), (String)variablesMap.get("auditNumber"));
            if (nextNodeInfo != null && !nextNodeInfo.isEmpty()) {
                //未选择节点时默认选择第一个节点
                backToComboValue =  nextNodeInfo.get(0).get("nextNodId");

            }
        }
        variablesMap.put("nextNodeId", backToComboValue);
        super.setRejectVariables(variablesMap);
        }

    @Override
    protected Map<String, Object> getAuditMessage() {
        // The map returned has exactly two entries: the opinion from "msg_approval" and whether
        // that field must be filled.
        super.getAuditMessage();
        Map<String, Object> resultMap = new HashMap(2);
        ILocaleString multilineMessage = (ILocaleString)this.getModel().getValue("msg_approval");
        resultMap.put("auditMessage", multilineMessage);
        resultMap.put("mustInputForApprovalMsg", isMustInputForApprovalMsg(this.getView(), "msg_approval"));
        return resultMap;
    }
}
