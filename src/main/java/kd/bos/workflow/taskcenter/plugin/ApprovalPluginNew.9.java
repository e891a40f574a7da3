package kd.bos.workflow.taskcenter.plugin;

import com.google.common.base.Joiner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;

/**
 * Mobile approval page plugin: copies request parameters into the page cache, works out the chosen
 * next participants, tells which client opened the page, and starts discussion groups.
 */
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

	/**
     * <p>Description: 初始化单据页面缓存</p>
     *
     * @param   params  参数列表
     */
    protected void setPageCacheData(Map<String, Object> params) {
        // Only parameters that are present are copied, as their toString text. Lists and maps
        // therefore go in as toString output, not JSON.
        Map<String, String> cacheMap = new HashMap<>(15);
        Object billPageId = params.get("billPageId");
        if (null != billPageId) {
            cacheMap.put("billPageId", billPageId.toString());
        }
        Object realFormKey = params.get("realFormKey");
        if (null != realFormKey) {
            cacheMap.put("realFormKey", realFormKey.toString());
        }
        Object processdefinitionid = params.get("processDefinitionId");
        if (null != processdefinitionid) {
            cacheMap.put("processDefinitionId", processdefinitionid.toString());
        }
        Object processinstanceid = params.get("processInstanceId");
        if (null != processinstanceid) {
            cacheMap.put("processInstanceId", processinstanceid.toString());
        }

        Object taskdefinitionkey = params.get("taskdefinitionkey");
        if (null != taskdefinitionkey) {
            cacheMap.put("taskdefinitionkey", taskdefinitionkey.toString());
        }
        Object taskId = params.get("taskid");
        if (null != taskId) {
            cacheMap.put("taskid", taskId.toString());
        }
        Object userIds = params.get("user_ids");
        if (null != userIds) {
            cacheMap.put("user_ids", userIds.toString());
        }

        Object taskSubmitOperation = params.get("validateOperation");
        if (null != taskSubmitOperation) {
            cacheMap.put("validateOperation", taskSubmitOperation.toString());
        }
        Object taskDefinitionKey = params.get("currenttaskdefinitionkey");

        if (null != taskDefinitionKey) {
            cacheMap.put("currenttaskdefinitionkey", taskDefinitionKey.toString());
        }
        // 参与人范围设置控制参数
        Object blackList = params.get("btnAllowNextPerson_blackList_list");
        if (null != blackList) {
            cacheMap.put("btnAllowNextPerson_blackList_list", blackList.toString());
        }
        Object allowAnyone = params.get("btnAllowNextPerson_allowAnyOne");
        if (null != allowAnyone) {
            cacheMap.put("btnAllowNextPerson_allowAnyOne", allowAnyone.toString());
        }
        Object allowList = params.get("btnAllowNextPerson_allow_list");
        if (null != allowList) {
            cacheMap.put("btnAllowNextPerson_allow_list", allowList.toString());
        }
        Object allowListRequired = params.get("btnAllowNextPerson_allow_required_list");
        if (null != allowListRequired) {
            cacheMap.put("btnAllowNextPerson_allow_required_list", allowListRequired.toString());
        }
        Object allowListExist = params.get("btnAllowNextPerson_allow_list_exist");
        if (null != allowListExist) {
            cacheMap.put("btnAllowNextPerson_allow_list_exist", allowListExist.toString());
        }
        // 增加暂停信息参数
        Object suspenState = params.get("SUSPENSIONSTATE");
        if (suspenState != null) {
            cacheMap.put("SUSPENSIONSTATE", suspenState.toString());
        }
        Object activeState = params.get("ACTIVESTATE");
        if (activeState != null) {
            cacheMap.put("ACTIVESTATE", activeState.toString());
        }

        // 增加单据编号信息
        Object billNo = params.get("BILLNO");
        if (billNo != null) {
            cacheMap.put("BILLNO", billNo.toString());
        }
        // 增加实体参数
        Object entityNumber = params.get("entitynumber");
        if (entityNumber != null) {
            cacheMap.put("entitynumber", entityNumber.toString());
        }
        // 增加决策信息MAP
        Object decisionsInfoMap = params.get("decisionsInfoMap");
        if (decisionsInfoMap != null) {
            cacheMap.put("decisionsInfoMap", decisionsInfoMap.toString());
        }
        // 增加业务主键
        Object businesskey = params.get("businesskey");
        if (businesskey != null) {
            cacheMap.put("businesskey", businesskey.toString());
        }
        // 增加审计单据编号
        Object auditNumber = params.get("auditNumber");
        if (auditNumber != null) {
            cacheMap.put("auditNumber", auditNumber.toString());
        }
        // 增加审计单据业务类型
        Object auditType = params.get("auditType");
        if (auditType != null) {
            cacheMap.put("auditType", auditType.toString());
        }

        // When no parameter is present the page cache is left as it was.
        if (WfUtils.isNotEmptyForMap(cacheMap)) {
            getPageCache().put(cacheMap);
        }
    }

    /**
     * <p>Description: 获取当前选择的用户</p>
     *
     * @param    entryEntityName  流程节点列表名称
     * @param    textFieldName    文本属性名称
     * @param    blackList        下一节点黑名单
     * @return   当前选择的用户信息
     */
    private List<Object> getCurrentSelectedPersonValue(String entryEntityName, String textFieldName,
                                               List blackList) {
        List<Object> selectedPersonValueForCurrentFinal = new ArrayList<>();
        List<Object> selectedPersonValueForCurrent = null;
        DynamicObject object = getSelectRowData(entryEntityName);
        if (null != object) {
            String nextNodeValue = object.get(textFieldName).toString();
            // The field text is read as "ids_and_rest": only the part before the first "_and_"
            // counts, split on "、". For example "1001、1002_and_x" gives 1001 and 1002. Each part
            // must parse as a Long.
            String nextDealPersonNumber = nextNodeValue.split("_and_")[0];
            if (WfUtils.isNotEmpty(nextDealPersonNumber)) {
                String[] selectedPersonValues = nextDealPersonNumber.split("、");
                Object[] params = Arrays.copyOf(selectedPersonValues, selectedPersonValues.length);
                selectedPersonValueForCurrent = Arrays.asList(params);

                // The raw selection is cached before blacklist filtering, so this cache entry can
                // still hold blacklisted IDs.
                getPageCache().put("selectedPersonValueForCurrent",
                        SerializationUtils.toJsonString(selectedPersonValueForCurrent));

                if (WfUtils.isEmptyForCollection(blackList) && null != selectedPersonValueForCurrent) {
                    for (String value : selectedPersonValues) {
                        if (null != value) {
                            selectedPersonValueForCurrentFinal.add(Long.valueOf(value));
                        }
                    }
                } else {
                    Long personL = null;
                    boolean exist = false; // 判断人员在黑名单中是否存在
                    for (String person : selectedPersonValues) {
                        exist = false;
                        personL = Long.valueOf(person);
                        for (Object bl : blackList) {
                            // Blacklist entries are compared by parsing their string form as a
                            // Long, so numbers and numeric strings both match. Null entries never
                            // match.
                            exist = null == bl ? false : Long.valueOf(bl.toString()).equals(personL);
                            if (exist) {
                                break;
                            }
                        }
                        if (!exist) {
                            selectedPersonValueForCurrentFinal.add(personL);
                        }
                    }
                }
                return selectedPersonValueForCurrentFinal;
            }
        }
        // Null means no row is selected or no IDs come before "_and_". The caller then adds only
        // the required persons.
        return null;
    }

    /**
     * <p>Description: 从参与人选择UI界面获取选定的用户ID集合</p>
     *
     * @param   entryEntityName 流程节点列表名称
     * @param   textFieldName   文本属性名称
     * @return  用户ID集合
     */
    public List<Object> getSelectedPersonValues(String entryEntityName, String textFieldName) {
        List<Object> selectedPersonValuesForFinal = new ArrayList<>();
        // 获取当前点选用户ID集合
        String taskdefinitionkey = getPageCache().get("currenttaskdefinitionkey");
        List blackList = (List) WfUtils.transferToTypeValueFromStringValue(
                getPageCache().get("btnAllowNextPerson_blackList_list" + taskdefinitionkey),
                List.class);
        List<Object> selectedPersonValueForCurrent =
                getCurrentSelectedPersonValue(entryEntityName, textFieldName, blackList);
        if (WfUtils.isNotEmptyForCollection(selectedPersonValueForCurrent)) {
            selectedPersonValuesForFinal.addAll(selectedPersonValueForCurrent);
        }

        // 获取当前必选的用户ID集合
        List requiredPerson = (List) WfUtils.transferToTypeValueFromStringValue(
                getPageCache().get("btnAllowNextPerson_allow_required_list" + taskdefinitionkey),
                List.class);
        List<Object> selectedPersonValueForRequired = ParticipantRangeUtil.getRequiredSelectedPersonValues(blackList,
                taskdefinitionkey, requiredPerson);
        if (WfUtils.isNotEmptyForCollection(selectedPersonValueForRequired)) {
            // The required list is cached only when it is non-empty. Otherwise any earlier value
            // under this key stays.
            getPageCache().put("selectedPersonValueForRequired" + taskdefinitionkey,
                    SerializationUtils.toJsonString(selectedPersonValueForRequired));
            selectedPersonValuesForFinal.addAll(selectedPersonValueForRequired);
        }
        // Picked IDs come before required ones. Duplicates, as judged by equals, are dropped and
        // the first one is kept.
        return selectedPersonValuesForFinal.stream().distinct().collect(Collectors.toList());
    }

    /**
     * <p>Description: 在选择完参与人后获取提示信息</p>
     *
     * @param   returnDataList 用户信息
     * @return  提示信息
     */
    public String getTipsForModifyPerson(List<Map<String, Object>> returnDataList) {
        String tips = "";
        int requiredNum = 0;
        String taskdefinitionkey = getPageCache().get("currenttaskdefinitionkey");
        String isShowRequiredPerson = getPageCache().get("isShowRequiredPerson" + taskdefinitionkey);

        // The check runs only when the cached flag parses as true (case-insensitive). Any other
        // value gives an empty tip.
        if (WfUtils.isNotEmpty(isShowRequiredPerson) && Boolean.parseBoolean(isShowRequiredPerson)) {
            List requiredPerson = (List) WfUtils.transferToTypeValueFromStringValue(getPageCache()
                    .get("btnAllowNextPerson_allow_required_list" + taskdefinitionkey), List.class);
            if (null == requiredPerson || 0 == requiredPerson.size()) {
                return tips;
            } else {
                // 判断必选人员是否被选中
                for (Object value : requiredPerson) {
                    for (Map<String, Object> map : returnDataList) {
                        // IDs are compared as strings, so numeric types don't have to match. Each
                        // returned row must carry a returnDataUserId.
                        if (value.toString().equals(map.get("returnDataUserId").toString())) {
                            requiredNum++;
                        }
                    }
                }
                // 未全部选中
                List<String> names = new ArrayList<>(requiredNum);
                // If any required person is missing, the tip names every required person, not only
                // the missing ones.
                if (requiredNum != requiredPerson.size()) {
                    // 查询必选人员姓名
                    Map<String, Object> userInfo = null;
                    for (Object value : requiredPerson) {
                        // Required-list entries must deserialize as Integer for this cast.
                        userInfo = UserServiceHelper.getUserInfoByID(((Integer) value).longValue());
                        names.add(userInfo.get("name") + "");
                    }
                    String join = Joiner.on(",").join(names);
                    tips = ResManager.loadKDString("“%s”为必选人员，不可删除，请重新选择。",
                            "ApprovalPluginNew_31", "bos-wf-formplugin", new Object[0]);
                    // The placeholder gets the names joined with commas, e.g. "A,B".
                    tips = String.format(tips, join);
                }
            }
        }
        return tips;
    }

    public List<QFilter> getFilterForPlugin() {
         return null;
    }

     protected boolean isHideYzj() {
        boolean isShowByURL = Boolean.parseBoolean(getPageCache().get("isShowByURL"));
        this.logger.info("isHideYzj isShowByURL:" + isShowByURL);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
         this.logger.info("isHideYzj customParams:" + customParams);
        // The page is opened by URL from somewhere other than the message center. Yunzhijia is
        // then shown only for the yunzhijiaup app type or when fromyzj is true.
        if (isShowByURL && !"wf_msg_center".equals(getView().getFormShowParameter().getParentFormId())) {
            Object appType = customParams.get("apptype");
            if (appType != null && "yunzhijiaup".equalsIgnoreCase((String)appType)) {
                this.logger.info("isHideYzj yzjup");
                return Boolean.FALSE;
            }
            Object fromYzj = customParams.get("fromyzj");
             this.logger.info("isHideYzj fromYzj:" + fromYzj);
            // Hidden when fromyzj is absent, empty or anything but "true".
            return WfUtils.isEmptyString(fromYzj) || !Boolean.parseBoolean(fromYzj.toString());
        } else {
            // In other cases Yunzhijia is hidden only for DingDing, WeChat enterprise or WeLink
            // clients.
            return isFromDingDing() || isFromWxqyh() || isFromWeLink();
        }
    }

    /**
     * 是否从钉钉过来
     */
    protected boolean isFromDingDing() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        return this.isFromDingDing(customParams);
    }

    protected boolean isFromDingDing(Map<String, Object> customParams){
        if (WfUtils.isNotEmptyForMap(customParams)) {
            Object appType = customParams.get("apptype");
            // Only the exact app type "dd" counts.
            return WfUtils.isNotEmptyString(appType) && "dd".equals(appType);
        }
        return false;
    }

    public boolean isShowPageForView() {
        // 要求关闭窗口时不以查看模式显示
        if(isExpectValueFromParams("closeType","closeWin")){
            return false;
        }
        return showViewAfterDoOperation() || isFromWeLink() || isFromDynApply();
    }

    private boolean isFromDynApply() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (WfUtils.isNotEmptyForMap(customParams)) {
            Object type = customParams.get("type");
            return WfUtils.isNotEmptyString(type) && "dynApply".equals(type);
        }
        return false;
    }

    /**
     * 是否从微信企业号过来
     */
    public boolean isFromWxqyh() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (WfUtils.isNotEmptyForMap(customParams)) {
            Object appType = customParams.get("apptype");
            return WfUtils.isNotEmptyString(appType) && "wxqyh".equals(appType);
        }
        return false;
    }

    public boolean isNotFromYZJ() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object fromyzj;
        if (WfUtils.isNotEmptyForMap(customParams)) {
            fromyzj = customParams.get("fromyzj");
            // Only a fromyzj value that parses as true (case-insensitive) counts as from
            // Yunzhijia.
            if (WfUtils.isNotEmptyString(fromyzj) && Boolean.parseBoolean(fromyzj.toString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * <p>Description: 查看模式显示页面</p>
     *
     * @param mToolBarButtonsName 移动端工具栏按钮名称
     */
    public void showPageForView(String mToolBarButtonsName) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        parameter.setCustomParam("onlyView", Boolean.TRUE);
        parameter.setCustomParam("mToolBarButtonsName", mToolBarButtonsName);
        parameter.setCustomParam("showPageForView", true);
        // dynApply is kept so isFromDynApply still holds after the reload. Every other type is
        // marked handled.
        if (!"dynApply".equals(parameter.getCustomParam("type"))) {
            parameter.setCustomParam("type", "handled");// 设置已处理标识
        }
        // The custom params are set first and the data is rebuilt after, so the new model sees
        // view mode.
        this.getModel().createNewData();
        this.getView().updateView();
    }

    /**
     * 是否隐藏撤回，从钉钉或微信企业号过来的不显示
     */
    public boolean isHideWidthdraw() {
        // Withdraw is hidden only for DingDing and WeChat enterprise. WeLink is not included.
        return isFromDingDing() || isFromWxqyh();
    }

    protected void showViewFlowChartFunc() {
        ViewFlowchartUtil.viewFlowChartOnMobile(getView(), getPageCache().get("processInstanceId"));
    }

    protected void showViewPreComputatorFunc() {
        ViewFlowchartUtil.viewFlowChartOnMobile(getView(), getPageCache().get("processInstanceId"), true);
    }

    protected void showDiscussFunc(List openIds, String groupName, String controlName) {
        LinkedHashMap param = this.getParameterForYzjChat(false);
        // This removes the current user's open ID from the caller's list, and later steps sort it,
        // so the list passed in must be mutable.
        if (0 != openIds.size()) {
            openIds.remove(RequestContext.get().getUserOpenId());
        }
        String userOpenId = RequestContext.get().getUserOpenId();
        param.put("openIds", openIds);
        param.put("groupName", groupName);

        StringBuilder businessKeyForGroup = new StringBuilder();
        Boolean isYunzhijiaTask = Boolean.valueOf(getPageCache().get("isYunzhijiaTask"));
        // A Yunzhijia task keys the group by its parent task ID alone. Other tasks use the process
        // instance ID, plus the user's open ID and a member hash when both are present.
        if (isYunzhijiaTask) {
            businessKeyForGroup = businessKeyForGroup.append(getPageCache().get("parenttaskid"));
        } else {
            businessKeyForGroup = businessKeyForGroup.append(getPageCache().get("processInstanceId"));
            if (StringUtils.isNotBlank(userOpenId) && openIds.size() > 0) {
                Collections.sort(openIds);
                // Sorting first makes the hash depend only on who is in the list, not on pick
                // order, so the same people and the same current user get the same group key.
                String hexString = Integer.toHexString(Objects.hash(openIds.toArray()));
                businessKeyForGroup.append(userOpenId).append(hexString);
            }
        }

        param.put("businessKey", businessKeyForGroup);
        param.put("assignGroupOwner", Boolean.FALSE);
        // clickScene 标记点击所在的界面
        param.put("clickScene", getPageCache().get("clickScene"));
        // The control named here must be an ApprovalRecord. The isPC flag is set on it before the
        // click is sent.
        ApprovalRecord approvalRecord = (ApprovalRecord) getControl(controlName);

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("isPC", "false");
        approvalRecord.setParameters(parameters);

        logger.debug(String.format("showDiscussFunc param [%s]", SerializationUtils.toJsonString(param)));
        approvalRecord.itemClick(param);
    }

    protected LinkedHashMap<String, Object> getParameterForYzjChat(boolean isPC) {
        String content = null;
        if (isPC) {
            content = getPageCache().get("subject");
        } else {
            content = getPageCache().get("subjectformob");
        }
        // With no cached subject, the content falls back to the bill number text.
        if(WfUtils.isEmpty(content)) {
            content = String.format(ResManager.loadKDString("单据编码：%s","ApprovalPluginNew_42",
                                    "bos-wf-formplugin", new Object[0]),
                                            getPageCache().get("BILLNO"));
        }
        String title = null;
        String entityName = getPageCache().get("entityname");
        String startName = getPageCache().get("startName");
        // The literal text "null" counts as missing, just like an empty value. For example "A" and
        // "Expense" give "A的Expense". Otherwise the title is just the entity name.
        if (!WfUtils.isEmpty(startName) && !"null".equals(startName)) {
            title = String.format(ResManager.loadKDString("%1$s的%2$s","ApprovalPluginNew_28",
                    "bos-wf-formplugin", new Object[0]), startName, entityName);
        } else {
            title = entityName;
        }

        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("openChatForMob", Boolean.TRUE);
        parameters.put("content", content);
        parameters.put("title", title);
        // The cache must hold a numeric taskid, otherwise Long.valueOf throws.
        parameters.put("webpageUrl", getTaskService().getWebPageUrlByTaskId(Long.valueOf(getPageCache().get("taskid")),
                getPageCache().get("processingMobilePage")));

        String lightAppId = "";

        // The yunzhijia configuration is used when enabled, otherwise yunzhijiaeco. When neither
        // yields an ID, lightAppId is left out of the parameters.
        if (WfConfigurationUtil.isEnabled("yunzhijia")) {
            lightAppId = WfConfigurationUtil.getLightAppId("yunzhijia", "flowassist", null);
        } else {
            lightAppId = WfConfigurationUtil.getLightAppId("yunzhijiaeco", "flowassist", null);
        }
        if (WfUtils.isNotEmpty(lightAppId)) {
            parameters.put("lightAppId", YunzhijiaCommonUtil.encode(lightAppId));
        }
        parameters.put("thumbUrl", PictureResourceEnum.DISCUSS_YZJ_YDSP.getValue());
        return parameters;
    }

}
