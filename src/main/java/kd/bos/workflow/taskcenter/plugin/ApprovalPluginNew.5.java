package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.mservice.form.FormService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {
    private Object invokeBillOperation(String billPageId, String operation, Map<String, String> variable, boolean AutoRunScene) {

        String appId = this.getView().getServiceAppId(billPageId);

        logger.info("ApprovalPluginNew invokeBillOperation :   " + operation + "_" + appId);

        // A non-empty caller map is filled in place, so the caller sees these extra entries after
        // the call.
        if (WfUtils.isEmptyForMap(variable)) {
            variable = new HashMap<String, String>();
        }
        variable.put("entitynumber", this.getPageCache().get("entitynumber"));
        variable.put("businesskey", this.getPageCache().get("businesskey"));
        variable.put("isPCShow", this.getPageCache().get("isPCShow"));
        // 工作流执行非分配,跳过参与人校验,强制提交
        variable.put("ignoreAssignPerson", "true");
        // 工作流
        variable.put("WF", "TRUE");
        // 需要工作流生成审批日志
        variable.put("needlog", String.valueOf(true));
        variable.put("ishasright", String.valueOf(Boolean.TRUE));

        // 国密参数赋默认值
        variable.put("cancle_standard_caSign", String.valueOf(true));
        variable.put("cancle_standard_caVerify", String.valueOf(true));
        // A caller-supplied ignorewarn is always dropped, so the only value that can reach the
        // service is the cached confirm id set below.
        variable.remove("ignorewarn");

        // Only outside the auto-run scene is data permission skipped and the earlier validator
        // confirmation reused. The cache key joins the operation name, so "submit" reads
        // "confirmCallBackIdForValidatorsubmit".
        if (!AutoRunScene) {
            variable.put("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
            // 选择参与人时从后台缓存拿取上次单据校验的confirmCallBackId，传递至formService接口，二次提交时单据不再校验
            String ignorewarnStr = getPageCache().get("confirmCallBackIdForValidator" + operation);
            if (null != ignorewarnStr) {
                variable.put("ignorewarn", ignorewarnStr);
            }
        }

        Object result = DispatchServiceHelper.invokeBOSService(appId, FormService.class.getSimpleName(), "invokeOperationFromService", new Object[]{billPageId, operation, variable});
        return result;
    }

    private Boolean getResultForBillOperation(Object result, String operation) {
        return ApprovalPluginUtil.getResultForBillOperation(result, operation, getView(), this.getClass().getTypeName());
    }

    /**
     * 处理动态表单动作结果
     *
     * @param result
     * @param billPageId
     */
    private void sendActionResultForBillOperation(Object result, String billPageId) {
        logger.info("ApprovalPluginNew actionResult :   " + SerializationUtils.toJsonString(result));
        if (null == result) {
            return;
        }
        // Results that are not maps are logged and ignored, and nothing is sent to the client.
        if (!(result instanceof Map)) {
            logger.info("the return value of [ApprovalPluginNew bill operation] is illegal.");
            return;
        }
        try {
            Map<String, Object> map = (Map) result;
            List<Object> actionResult = (List<Object>) map.get("actionResult");
            // A client action is queued only when the operation returned at least one action.
            if (actionResult != null && actionResult.size() > 0) {
                HashMap arg = new HashMap();
                arg.put("pageId", billPageId);
                arg.put("actions", actionResult);
                ((IClientViewProxy) this.getView()
                        .getService(IClientViewProxy.class))
                        .addAction("sendDynamicFormAction", arg);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 获取提交单据的校验参数
     *
     * @param arg
     * @return
     */
    private Map<String, Object> getSubmitData(JSONObject arg) {
        Map<String, Object> variables = new HashMap<String, Object>(2);

        // 后续处理人数据
        String nextDealPerson = null;
        String[] nextDealPersons = null;
        String nextDealPersonNumber = null;
        int personNum = 0;
        String nodeId = null;
        String userIds = null;
        //记录流程的参与人信息
        Map<String, String> dynParticipantMap = null;
        List<Map<String, String>> nextNodeDealPersonList = new ArrayList<>();
        ILocaleString auditMessage = (ILocaleString) arg.get("textAreaValue"); // 审批意见
        String checkedValue = arg.getString("checkedValue"); // 选中的审批动作
        String nextNodeNumber = arg.getString("nextNodeNumber"); // 下一个节点的编号
        boolean subscribeSign = arg.getBoolean("subscribeSign"); // 电子签章标识

        // checkedValue must hold at least three "_and_"-separated parts; the third is the
        // operation type and the literal text "null" becomes a real null.
        String auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2]; // 操作类型
        Object denyConfirm = arg.get("denyConfirm");

        // “审批意见”是否必录验证
        Object mustInputObj = arg.get("mustInputForApprovalMsg");
        // mustInputForApprovalMsg must be present as a Boolean. When true, a missing or blank
        // opinion returns only the error entry.
        if (((Boolean) mustInputObj) && (null == auditMessage || (null != auditMessage && WfUtils.isEmpty(auditMessage.getLocaleValue())))) {
            variables.put("error", ResManager.loadKDString("请按要求填写“审批意见”。", "ApprovalPluginNew_19", "bos-wf-formplugin", new Object[0]));
            return variables;
        }

        /** 电子签章相关处理 */
        // 获取签章数据
        String auditSignature = arg.getString("signature");
        // 进行强制签章检查
        String s = SignatureUtils.checkForceSignature(this.getPageCache(), auditSignature);
        if (WfUtils.isNotEmptyString(s)) {
            variables.put("error", s);
            return variables;
        }

        // A missing Chinese text becomes "", so the opinion passed on never holds null for that
        // locale.
        if (null == auditMessage.getLocaleValue_zh_CN()) {
            auditMessage.setLocaleValue_zh_CN("");
        }
        Map<String, List<String>> nodeInfo = new LinkedHashMap<String, List<String>>(); // 手动选择的参与人信息
        Boolean isPCShow = true;
        // isPCShow defaults to true and, when present, must arrive as a String.
        if (null != arg.get("isPCShow")) {
            isPCShow = Boolean.valueOf((String) arg.get("isPCShow"));
        }
        String auditNumber = checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
        // 获取下一节点的候选及执行人
        List<Map<String, Object>> dataItems = new ArrayList<>();
        long cuttentTime = System.currentTimeMillis();
        // Terminating skips all next-node participant collection and checks.
        if (!"terminate".equals(auditType)) {
            String argForDataItems = arg.getString("dataItems"); // 后端传过来的下节点参与人数据
            // Items are built from the current page only when the request carries none. The JSON
            // from the request is parsed only if that page build produced nothing.
            if (argForDataItems == null || "[]".equals(argForDataItems) || "{}".equals(argForDataItems)) {
                //pc端和移动端的动态选参与人校验分离
                if (this instanceof ApprovalPagePluginNew) {
                    dataItems = ((ApprovalPagePluginNew) this).buildDateItem();
                } else if (this instanceof ApprovalDealPageMobilePluginNew) {
                    dataItems = ((ApprovalDealPageMobilePluginNew) this).buildDateItem();
                }
            }

            if (WfUtils.isNotEmpty(argForDataItems) || !dataItems.isEmpty()) {

                if (dataItems.isEmpty()) {
                    dataItems = (List<Map<String, Object>>) SerializationUtils.fromJsonString(arg.getString("dataItems"), List.class);
                }
                if (dataItems.size() != 0) {

                    StringBuilder validAllowNextPersonTips = new StringBuilder();
                    StringBuilder checkParticipantEmpty = new StringBuilder();
                    StringBuilder checkParticipantSingle = new StringBuilder();
                    String nextNodeType = null;
                    //根据后端数据进行流程参与人信息拼装
                    boolean isPersonNotExist = true;
                    for (Map<String, Object> data : dataItems) {
                        // The flag is reset for every node, so one node's chosen people never mark
                        // another as filled.
                        isPersonNotExist = true;
                        if (!WfUtils.isEmptyString(data.get("nextDealPersonValue"))) {
                            /** 正常情况下的手动选人操作 */
                            nextDealPerson = data.get("nextDealPersonValue").toString();
                            logger.info("nextDealPerson:" + nextDealPerson);
                            // A value made only of "、" separators splits to zero entries and is
                            // treated as having no person.
                            nextDealPersons = nextDealPerson.split("、");
                            personNum = nextDealPersons.length;
                            if (0 != personNum) { // 下一节点处理人存在

                                nextDealPersonNumber = nextDealPerson.split("_and_")[0];// 手动选人
                                //校验参与人是否为空
                                Boolean isEmptyParticipant = (Boolean) data.get("isemptyparticipant");
                                if (isEmptyParticipant && (nextDealPersonNumber.length() == 0)) {
                                    String nextNodeName = (String) data.get("nextNodeText");
                                    if (nextNodeName != null && checkParticipantEmpty.length() > 0) {
                                        checkParticipantEmpty.append('、');
                                        checkParticipantEmpty.append(nextNodeName);
                                    } else if (nextNodeName != null) {

                                        checkParticipantEmpty.append(nextNodeName);
                                    }
                                    // Skipping here leaves isPersonNotExist true but also skips
                                    // the allow-none check below, so this node is reported only in
                                    // the empty-participant error.
                                    continue;
                                }

                                if (0 < nextDealPersonNumber.length()) { // 下一节点处理人存在
                                    isPersonNotExist = false;
                                    dynParticipantMap = new HashMap<String, String>();
                                    // The person part ends with a trailing "、", which is cut off
                                    // before the separators become commas: "a、b、_and_n1" gives
                                    // nextDealPersonNumber "a、b、" and userIds "a,b".
                                    userIds = nextDealPersonNumber.substring(0, (nextDealPersonNumber.length() - 1)).replaceAll("、", ","); // 手动选人

                                    String[] userArray = userIds.split(",");
                                    Boolean isSinglePersonAssign = (Boolean) data.get("issinglepersonassign");
                                    if (isSinglePersonAssign && (userArray.length > 1)) {
                                        String nextNodeName = (String) data.get("nextNodeText");
                                        if (nextNodeName != null && checkParticipantSingle.length() > 0) {
                                            checkParticipantSingle.append('、');
                                            checkParticipantSingle.append(nextNodeName);
                                        } else if (nextNodeName != null) {

                                            checkParticipantSingle.append(nextNodeName);
                                        }
                                        // Nodes that allow only one person but got several are
                                        // collected and skipped, so they add nothing to nodeInfo
                                        // or nextNodeDealPersonList.
                                        continue;
                                    }

                                    nodeId = nextDealPerson.split("_and_")[1];
                                    nodeInfo.put(nodeId, Arrays.asList(userArray));
                                    //动态加签信息
                                    dynParticipantMap.put("nodeId", nodeId);
                                    dynParticipantMap.put("userIds", userIds);
                                    nextNodeDealPersonList.add(dynParticipantMap);
                                }
                            }
                        }
                        // When the user already confirmed a deny, nodes without participants are
                        // neither rejected nor listed in the tips.
                        if (isPersonNotExist && denyConfirm == null) { // 没有输入参与人信息
                            nextNodeType = (String) data.get("nextNodeType");
                            if (WfUtils.isAuditTypeNode(nextNodeType)) {  // 人工审批节点
                                String way = getPageCache().get("allowNextPersonWayAssign");
                                if (!allowNoneParticipant((String) data.get("nextNodeValue"))) { // 不允許不指定后续处理人
                                    // The "empty" assignment way stops at the first approval node
                                    // that has no participant and does not allow that.
                                    if ("empty".equals(way)) {
                                        String format = String.format(ResManager.loadKDString("%s节点参与人为空，请指定参与人。", "ApprovalPluginNew_51", "bos-wf-formplugin", new Object[0]), data.get("nextNodeText"));
                                        variables.put("error", format);
                                        return variables;
                                    }
                                    String isSubmitWhenNoNextNode = getPageCache().get("isSubmitWhenNoNextPerson");
                                    if (WfUtils.isEmpty(isSubmitWhenNoNextNode) || !Boolean.parseBoolean(isSubmitWhenNoNextNode)) { //不满足允许后续节点处理人为空
                                        validAllowNextPersonTips.append(data.get("nextNodeText")).append(ResManager.loadKDString("节点、", "ApprovalPluginNew_21", "bos-wf-formplugin", new Object[0]));
                                    }
                                }
                            }
                        }
                    }
                    logger.info("getSubmitData participant verify cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
                    // Errors are checked in a fixed order: empty participants first, then
                    // single-person violations. Only after both pass can the non-blocking
                    // confirmTips be set.
                    if (checkParticipantEmpty.length() > 0) {
                        checkParticipantEmpty.insert(0, '[');
                        checkParticipantEmpty.insert(checkParticipantEmpty.length(), ']');
                        // The node names are wrapped in brackets, so nodes A and B read as
                        // "[A、B]".
                        variables.put("error", String.format(ResManager.loadKDString("请为“%s”节点指定参与人，该节点的控制策略为“参与人不能为空”。", "ApprovalParticipantChoosePlugin_3", "bos-wf-formplugin", new Object[0]), checkParticipantEmpty.toString()));
                        return variables;
                    }
                    if (checkParticipantSingle.length() > 0) {
                        checkParticipantSingle.insert(0, '“');
                        checkParticipantSingle.insert(checkParticipantSingle.length(), '”');
                        checkParticipantSingle.append(ResManager.loadKDString("节点的指定参与人控制策略为“参与人只能选择一个人”，请为该节点指定一位参与人。", "ApprovalParticipantChoosePlugin_17", "bos-wf-formplugin", new Object[0]));
                        variables.put("error", checkParticipantSingle.toString());
                        return variables;
                    }

                    // The configuration switch can suppress the confirmation prompt even when
                    // approval nodes have no participant.
                    Boolean ignoreNextNode = WfConfigurationUtil.ignoreNextNode("ignorenextnode");
                    if ((!ignoreNextNode) && WfUtils.isNotEmpty(validAllowNextPersonTips.toString())) {
                        // Each tip entry ends with "、", so the last character is dropped to remove
                        // the trailing separator before formatting.
                        String s1 = validAllowNextPersonTips.substring(0, (validAllowNextPersonTips.length() - 1));
                        String tips = String.format(ResManager.loadKDString("%s参与人为空，是否确定提交？", "ApprovalPluginNew_22",
                                "bos-wf-formplugin", new Object[0]), s1);
                        variables.put("confirmTips", tips);
                    }
                }
            }
        }
        if (WfUtils.isNotEmptyForCollection(nextNodeDealPersonList)) {
            variables.put("nextnodedealperson", SerializationUtils.toJsonString(nextNodeDealPersonList));
        }
        String taskDefinitionKey = getPageCache().get("taskdefinitionkey");

        Map<String, Map<String, List<String>>> dynParticipant = new HashMap<>();
        String participantVariable = getPageCache().get("participantvariable");

        // Dynamic participants for the current task are built only for non-approve actions, or
        // when original data or a participant variable is cached. A cached participant variable
        // takes priority over nodeInfo.
        if (!"approve".equals(auditType) || WfUtils.isNotEmpty(getPageCache().get("originalDatas")) || StringUtils.isNotBlank(participantVariable)) {
            if (StringUtils.isNotBlank(participantVariable)) {
                Map<String, List<String>> selectRowInfo = (Map) SerializationUtils.fromJsonString(participantVariable, Map.class);
                dynParticipant.put(taskDefinitionKey, selectRowInfo);
            } else if (!isPCShow && nodeInfo.size() > 0) {
                dynParticipant.put(taskDefinitionKey, nodeInfo);
            } else if (nodeInfo.size() > 0 && ("forceReject".equals(auditType) || "reject".equals(auditType))) {
                // 驳回
                dynParticipant.put(taskDefinitionKey, nodeInfo);
            }
        }

        // A reject that has a target node and chosen people stores them under the lowercased node
        // number, e.g. "UserTask1" becomes "usertask1rejectParticipant". Otherwise dynamic
        // participants go under the current task key plus "assignparticipant".
        if (("reject".equals(auditType) || "forceReject".equals(auditType))
                && WfUtils.isNotEmpty(nextNodeNumber) && CollectionUtil.isNotEmpty(nextNodeDealPersonList)) {
            variables.put(nextNodeNumber.toLowerCase() + "rejectParticipant",
                    SerializationUtils.toJsonString(nextNodeDealPersonList));
        } else if (0 != dynParticipant.size()) {
            variables.put(taskDefinitionKey.toLowerCase() + "assignparticipant", SerializationUtils.toJsonString(dynParticipant));
        }
        variables.put("auditNumber", auditNumber); // 审批结果
        variables.put("auditName", getAuditNameByNumber(auditNumber));
        variables.put("auditType", auditType); // 操作类型
        variables.put("auditMessage", auditMessage); // 审批意见
        auditSignature = SignatureUtils.getSignatureByCache(this.getPageCache(), auditSignature);
        if (WfUtils.isNotEmptyString(auditSignature)) {
            variables.put("signature", auditSignature);
        }

        cuttentTime = System.currentTimeMillis();
        // 是否有暂存的附件
        List<HistoricAttachmentEntity> procAttachInfos = getAttachmentInfos("process_attachment");
        if (null == procAttachInfos) {
            // A null attachment list makes the whole method return null rather than a map, so
            // callers must handle null as well as a map carrying "error".
            return null;
        }
        logger.info("getSubmitData getAttachmentInfos verify cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
        if (WfUtils.isNotEmptyForCollection(procAttachInfos)) {
            variables.put("procAttachInfos", SerializationUtils.toJsonString(procAttachInfos));
        }
        // 是否需要电子签章
        if (subscribeSign) {
            variables.put("subscribeSign", subscribeSign);
        }
        if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
            variables.put("nextNodeId", nextNodeNumber);
            variables.put("dynType", "dynReject");

            AuditTask auditTask = (AuditTask) getAuditTaskElements();
            // "reject" applies to any audit task, while "forceReject" qualifies only when the task
            // is a YunzhijiaTask.
            if (auditTask != null && ("reject".equals(auditType) || auditTask instanceof YunzhijiaTask && "forceReject".equals(auditType))) {
                variables.put("allowRejectAndGoBack", String.valueOf(auditTask.isAllowRejectAndGoBack()));
                variables.put("rejectBackToNode", String.valueOf(getModel().getValue("rejectbacktonode")));
            }

        } else if ("terminate".equals(auditType)) {
            variables.put("dynType", "auditAbort");
        }

        String senstiveFieldInfoStr = getPageCache().get("sensitivefieldinfo");
        if (StringUtils.isNotBlank(senstiveFieldInfoStr)) {
            Map<String, Object> sensitiveFieldInfoMap = (Map) SerializationUtils.fromJsonString(senstiveFieldInfoStr, Map.class);
            Map<String, Object> params = (Map) sensitiveFieldInfoMap.get("params");
            // The full sensitive-field JSON is stored under the key named by params.changkey, and
            // only when that key exists.
            if (params != null && params.get("changkey") != null) {
                variables.put((String) params.get("changkey"), senstiveFieldInfoStr);
            }
        }

        return variables;
    }

    /**
     * 获取"允許直接激活与允许不指定后续处理人"的高级设置菜单中的【当审批人为空时】值
     *
     * @param elements
     * @return
     */
    protected boolean AllowNextPersonSettingStatus(AuditTask elements) {
        // A missing task or settings model counts as not allowed.
        if (elements == null) {
            return false;
        }
        AllowNextPersonSettingModel allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();
        if (allowNextPersonSettingModel == null) {
            return false;
        }

        return allowNextPersonSettingModel.isAllowNextPersonWhenMatch();
    }

}
