package kd.bos.workflow.taskcenter.plugin;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;

/**
 * Approval page plugin. Task, element and decision data are kept in the page cache as strings
 * under the keys below. Lists and objects are stored there as JSON.
 */
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {
  private static final long serialVersionUID = -6172489486048136824L;

  private static final String APPTYPE = "apptype";
  private static final String CURRENT_NODE_FOR_NEXT_DEAL_PERSON_ITEMS = "currentNodeForNextDealPersonItems";
  private static final String ERROR = "error";
  private static final String FLEXPANELAP_BILLNOTEXIST = "flexpanelap_billnotexist";
  private static final String IMAGEAP_BILLNOTEXIST = "imageap_billnotexist";
  // 业务单据因故障不可用
  private static final String FLEXPANELAP_BILLEXCEPTION = "flexpanelap_billexception";
  private static final String LABEL_NOSHOWBILLPAGE="label_noshowbillpage";
  private static final String NUMBER = "number";
  private static final String QUERY_SCENE = "queryScene";
  private static final String APPROVAL_PLUGIN_NEW_25 = "ApprovalPluginNew_25";
  protected static final String SELECTPERSONINDEX = "selectPersonIndex";

  protected static final String BTNTRANSFER = "btntransfer";// 改派
  protected static final String BTNCOORDINATE = "btncoordinate";// 协办
  protected static final String BTNCOTRANSFER = "btnco_transfer";// 转办
  protected static final String BTNCIRCULATION = "btncirculation";// 传递


  protected static final String FLEXPANEL_YYYM = "flexpanel_yyym";
  private static final String FLEXPANEL_HTML = "flexpanel_html";// 审批历史面板

  protected static final String APPROVALRECORDAP = "approvalrecordap";// 审批意见历史


  protected static final String BTNPUSH = "btnhandle";


  protected static final String ISPCSHOW = "isPCShow";// 是否pc打开页面

  protected static final String ONLYVIEW = "onlyView";// 仅可查看不可操作

  protected static final String APPROVALMSG = "textAreaValue";// 审批意见

  protected static final String CHECKEDVALUE = "checkedValue";// 可选的审批人员值集合

  protected static final String NEXTNODENUMBER = "nextNodeNumber";// 下一节点值

  protected static final String NEXTPARTICIPANTINFO = "nextparticipantinfo";// 人员

  protected static final String APPROVALDECISIONTEXT = "approvaldecisiontext";// 审批决策集合

  protected static final String APPROVALDECISIONVALUE = "approvaldecisionvalue";// 审批决策集合

  protected static final String APPROVALDECISIONSELECT = "approvaldecisionselect";// 审批选中决策

  protected static final String FEEDBACK_CREATEDATE = "createdate";

  protected static final String FEEDBACK_AVATAR = "avatar";

  protected static final String FEEDBACK_USERNAME = "username";

  protected static final String FEEDBACK_MSG = "feedbackmsg";

  protected static final String FEEDBACK_ID = "id";

  protected static final String DATAITEMS = "dataItems";

  protected static final String NEXTNODEVALUE = "nextNodeValue";

  protected static final String NEXTNODETEXT = "nextNodeText";

  protected static final String NEXTNODETYPE = "nextNodeType";

  protected static final String NEXTDEALPERSONVALUE = "nextDealPersonValue";

  protected static final String NEXTDEALPERSONTEXT = "nextDealPersonText";

  protected static final String TEXTFIELD_NEXTNODEVALUE = "textfield_nextnodevalue_c";

  protected static final String AVATAR = "avatar";

  protected static final String ISSHOWHREF = "isShowHref";

  protected static final String AUTONODE = "autoNode";

  protected static final String ISENDEVENT = "isEndEvent";

  protected static final String NEXTNODEMAPLIST = "nextNodeMapList";

  protected static final String CURRENTROW = "_currentrow";

  protected static final String NEXTNODE = "nextNode";

  protected static final String IMAGEAP_SHOWCHOOSEPAGE = "imageap_showchoosepage";

  protected static final String BTN_RECALLMODIFY = "btn_recallmodify";// 撤回修改按钮

  protected static final String ISSHOWORHIDEPARITICIPANT = "isshoworhidepariticipant";

  protected static final String ISSINGLEPERSONASSIGN = "issinglepersonassign";

  protected static final String ISEMPTYPARTICIPANT = "isemptyparticipant";

  protected static final String TYPEVARIABLE = "type";// type参数名

  protected static final String NOTFINDNODE = "notFindNode";// 后台不能获取到下一节点vo时返回的类型

  protected static final String NULLVARIABLE = "null";// null

  protected static final String TEXTFIELD_NEXTNODEALLVALUE = "textfield_nextnodevalue";// 显示拼凑出的下一节点信息

  protected static final String NODEID = "nodeId";

  protected static final String BIZ_STARTER = "bizStarter";

  protected static final String BIZ_STARTER_NAME = "bizStarterName";

  public static final String ENTITYNUMBER = "entitynumber";

  protected static final String FORMKEY = "formkey";

  protected static final String ENTITYNAME = "entityname";

  protected static final String STARTNAME = "startName";

  protected static final String SUBJECT = "subject";

  protected static final String STARTERID = "starterid";

  protected static final String TASKDEFINITIONKEY = "taskdefinitionkey";

  protected static final String CATEGORY = "category";

  protected static final String PROCESSDEFINITIONID = "processDefinitionId";

  protected static final String FROMHISTORY = "fromHistory";

  public static final String TASKID = "taskid";

  protected static final String PROCESSINSTANCEID = "processInstanceId";

  protected static final String BUSINESSKEY = "businesskey";

  protected static final String MOBILEFORMKEY = "mobileformkey";

  protected static final String PARENTTASKID = "parenttaskid";

  protected static final String ISYUNZHIJIATASK = "isYunzhijiaTask";

  protected static final String ISBACKTOBACKVOTE = "isBackToBackVote";

  protected static final String ISSHOWRECALL = "isShowRecall";

  public static final String BILLPAGEID = "billPageId";

  protected static final String REALFORMKEY = "realFormKey";


  protected static final String BILLPARAMABOUTSCENE = "SCENE";//场景

  public static final String BILLPARAMABOUTSOURCE = "SOURCE";//来源

  protected static final String BILLPARAMABOUTCURNODE  = "CURNODE";//当前步骤ID

  protected static final String BIZIDENTIFYKEY = "bizIdentifyKey";

  protected static final String TASKCOORDINATEOWNERNAME = "taskCoordinateOwnerName";//协办人

  protected static final String SUBJECTFORMOB = "subjectformob";// 主题名称参数，特殊处理

  protected static final String CURRENTTASKDEFINITIONKEY = "currenttaskdefinitionkey";

  // 审核点分录
  protected static final String ENTRYENTITY_AUDITPOINT = "entryentity_auditpoint";

  // 审核点id
  protected static final String AUDITPOINTS_INSID = "auditpointinsid";

  // 审核点类型
  protected static final String AUDITPOINTS_TYPE = "auditpoint_type";

  // 审核点名称
  protected static final String AUDITPOINTS_DISPLAYNAME = "displayname";

  // 是否通过
  protected static final String AUDITPOINTS_ISPASS = "combo_ispass";

  // 是否需要填写原因
  protected static final String AUDITPOINTS_ISNEEDREASON = "isneedreason";

  // 不通过原因
  protected static final String AUDITPOINTS_FAILEDREASON = "failedreason";

  // 是否需要填写备注
  protected static final String AUDITPOINTS_ISNEEDMARK = "isneedmark";

  protected static final String DECISIONSINFOMAP = "decisionsInfoMap";

  protected static final String DECISIONISMORE = "decisionIsMore";

  protected static final String DECISIONAPPROVALMORE = "decisionApprovalMore";

  protected static final String DECISIONNOTAPPROVALMORE = "decisionNotApprovalMore";

  protected static final String DECISIONLIST = "decisionList";

  protected static final String EXECUTIONID = "executionid";

  protected static final String CURRENTPAGETAB = "hasCurrentPageTab";

  protected static final String ORIGINALMAP = "originalMap";

  protected static final String ORIGINALDATAS = "originalDatas";

  // 审批意见缓存
  protected static final String APPROVALRECORDITEMS = "approvalRecordItems";
  // 不通过评审意见回显缓存
  protected static final String APPROVALRECORDITEMSFORREVIEW = "approvalRecordOpenIdsForReview";

  protected static final String TASKTYPE = "tasktype";

  protected static final String TASKSUBMITOPERATION = "validateOperation"; // 区分是否需要进行必填校验

  protected static final String ISALLOWTRANSFER = "isAllowTransfer";

  public static final String ISDELEGATETASK = "isDelegateTask";

  public static final String SPLITCHAR = "_and_";

  protected static final String USERNAMEBYUSERID = "username";
  protected static final String USEROPENIDBYUSERID = "openid";

  protected static final String CALLBACK_WITHDRAW = "callBack_withdraw";
  protected static final String CALLBACK_ISCONTAINUNDOCOORDINATE = "callBack_isContainUndoCoordinate";

  protected static final String RETURN_DATA_USERID ="returnDataUserId";
  protected static final String RETURN_DATA_OPENID ="returnDataOpenId";
  protected static final String RETURN_DATA_USERNAME ="returnDataUserName";

  // 传给点击下一节点人员弹窗参数 类型：系统用户(如用户A，用户B...)
  protected static final String BOS_USER = "bos_user";

  // 传给点击下一节点人员弹窗参数 类型：改派
  protected static final String AUDITTYPE_TRANSFER = "auditType_transfer";

  // 传给点击下一节点人员弹窗参数 类型：传递
  protected static final String AUDITTYPE_CIRCULATION = "audittype_circulation";

  // 传给点击下一节点人员弹窗参数 类型：提醒
  protected static final String AUDITTYPE_REMINDER = "audittype_reminder";

  // 传给点击下一节点人员弹窗参数 类型：协办
  protected static final String AUDITTYPE_COORDINATE = "audittype_coordinate";

  //传给点击下一节点人员弹窗参数 类型：协办  表单插件回调
  protected static final String AUDITTYPE_COORDINATERP= "audittype_coordinaterp";

  // 是否有单据
  protected static final String ISBILLEXIST = "isBillExist";

  protected static final String MOBMODE = "mobMode";

  public static final String PCMODE = "pcMode";

  protected static final String SHOWTASKDEALPANEL = "showTaskDealPanel";

  protected static final String TASKDEALPANEL = "flexpanelap3";

  protected static final String USER_IDS = "user_ids";// 用户ids

  public final static String NEWMBILLSUMMARYKEY = "$";// 给登录后的识别页传递流程相关参数做key值

  protected static final String ISSHOWREQUIREDPERSON = "isShowRequiredPerson"; // 是否需要显示任务流转节点可选人员，标志位参数

  protected static final String ISJOINNODE = "isJoinNode"; // 是否加签审批界面

  protected static final String ISSHOWBYURL = "isShowByURL"; // url方式打开审批界面根据参数判断是否显示功能，
  // 如果是url方式打开且参数中值为true，则显示功能

  protected static final String ISTASKEXIST = "isTaskExist"; // 是否有任务

  protected static final String SUSPENSIONSTATE = "SUSPENSIONSTATE"; // 流程挂起状态

  protected static final String ACTIVESTATE = "ACTIVESTATE"; // 流程活动状态

  protected static final String BILLNO = "BILLNO"; // 单据编号参数名称

  protected static final String ISSUBMITWHENNONEXTNODE = "isSubmitWhenNoNextPerson"; // 不选取下一节点处理人是否能提交成功

  protected static final String PROCESSINGMOBILEPAGE = "processingMobilePage";

  protected static final String PARTICIPANTVARIABLE = "participantvariable";

  protected static final String ISTASKCOORDINATE = "is_taskcoordinate";

  protected static final String BTNVIEWFLOWCHART = "btnviewflowchart";

  protected static final String BTNPRECOMPUTATOR = "btnprecomputator";

  protected static final String NEXTDEALPERSONVALUESB = "nextDealPersonValueSb";

  protected static final String ASSIGNEE = "assigneeid";

  protected static final String SCHEMENUMBER = "schemeNumber";

  protected static final String FLEXPANEL_PROCATTACH = "flexpanel_procattach";

  protected static final String PROCESS_ATTACHMENT = "process_attachment";

  protected static final String FLEXPANEL_BACKTONODE = "backtonodepanel";

  protected static final String REJECTBACKTONODE = "rejectbacktonode";

  protected static final String MANUALSUSPEND = "manualSuspend";

  public static final String DYNAMICOBJECTINFO = "dynamicObjectInfo";

  protected static final String LOADPAGECACHEFORPERSONRANGE = "loadPageCacheForPersonRange";

  protected static final String TERMINATEMSG = "terminatemsg";

  protected static final String AUDITTYPE = "auditType";

  protected static final String AUDITNUMBER = "auditNumber";

  protected static final String TERMINAL_VARIABLES = "terminalVariables";

  protected static final String AUDITCACHEUNUSABLE = "auditCacheUnUsable";

  public static final String BOS_WF_FORMPLUGIN = "bos-wf-formplugin";

  public static final String BOS_WF_ENGINE = "bos-wf-engine";

  public static final String WFSENSITIVECALLBACKFLAG = "WfSensitiveCallBackFlag";

  protected static final String PAGECACHEFORCARDENTRYCLICK = "cardEntryClick";
  /**审批页面审批决策选项集合*/
  protected List<DecisionOption> decisionOptionList = null;
  /**审批决策选项*/
  protected static final String DECISIONOPTIONS = "decisionOptionList";
  /**审批输入意见*/
  protected static final String AUDITMESSAGE = "auditMessage";
  /**不通过时驳回到父流程标识*/
  public static final String ISREJECTTOPARENTPROCESS = "isRejectToParentProcess";
  /**父流程实例id*/
  public static final String PARENTPROCESSINSTANCEID = "parentProcessInstanceId";
  protected List<Boolean> isOpenAfterParticipantList = null;
  FlowElement elements = null;
  /**
   * Methods below declare local variables named context that shadow this field and do not assign
   * it.
   */
  TaskHandleContext context = null;

  @Override
  public void customEvent(CustomEventArgs e) {
    if (null != e) {
      String customEventKey = e.getKey();
      if (WfUtils.isNotEmpty(customEventKey)) {
        // Only the "InCurrentForm" event is handled. Null events and other keys are ignored.
        if ("InCurrentForm".equals(customEventKey)) {

          String eventArgs = e.getEventArgs();
          try {
            if (WfUtils.isNotEmpty(eventArgs)) {
              JSONObject eventArgsForJson = (JSONObject) SerializationUtils.fromJsonString(eventArgs, JSONObject.class);
              if (null != eventArgsForJson) {
                String newPageId = eventArgsForJson.getString("newPageId");
                if (WfUtils.isNotEmpty(newPageId)) {
                  // Stored under the same key as BILLPAGEID, so later reads of the bill page id
                  // get the page opened in the current form.
                  this.getPageCache().put("billPageId", newPageId);
                }
              }
            }

          } catch (Exception exception) {
            // Errors are shown to the user with the stack trace and logged only by message at info
            // level. They are not rethrown, so the event always ends normally.
            getView().showErrMessage(WfUtils.getExceptionStacktrace(exception), ResManager
                .loadKDString("系统异常。", "ApprovalPluginNew_25", BOS_WF_FORMPLUGIN, new Object[0]));
            logger.info(exception.getMessage());
          }
        }
      }
    }
  }

  /**
   * 加载单据体
   */
  protected void loadBillPage(TaskHandleContext context) {
    TaskHandleContext taskInfos = context;
    String entityNumber = getPageCache().get(ENTITYNUMBER);
    String businessKey = getPageCache().get(BUSINESSKEY);
    String url = WfUtils.buildTrdBillShowPageURL(businessKey, entityNumber);
    if (StringUtils.isNotBlank(url)) { //加载外部链接单据体
      // The exact value "CT" loads no page and only shows the no-bill-page label. Any other
      // non-blank URL opens as an external bill page, and a blank URL falls back to the built-in
      // bill page.
      if ("CT".equals(url)) {
        this.getView().setVisible(true,new String[]{LABEL_NOSHOWBILLPAGE});
      }else{
        this.showOtherBill(url);
      }

    } else {
      this.showBillPage(taskInfos);
    }
  }

  /**
   * 将审批页面审批操作选项存入缓存
   */
  protected void setDecisionOptionIntoPageCache(){
    Map<String, String> pageCacheMap = new HashMap();
    /**1、将审批操作选项集合存入缓存*/
    decisionOptionList = getDecisionOptions(this.getAuditTaskElements());
    if (!Objects.isNull(decisionOptionList) && !decisionOptionList.isEmpty()) {
      pageCacheMap.put(DECISIONOPTIONS, SerializationUtils.toJsonString(decisionOptionList));
      getPageCache().put(pageCacheMap);

    } else {
      // Also thrown when the element is not a UserTask, because getDecisionOptions then returns
      // null. An empty option list fails the same way.
      throw new WFTaskException(WFErrorCode.decisionOptionsNotExist());
    }
  }

  /**
   * 获取节点审批决策选项
   */
  protected List<DecisionOption> getDecisionOptions(FlowElement element) {
    if (element instanceof UserTask) {
      return ((UserTask)element).getDecisionOptions();
    }
    return null;
  }

  /**
   * 触发审批页事件
   */
  protected void trigAfterCreatNewDataForApprovalCustomEvent(){
    AfterCreatNewDataForApprovalCustomEvent args = new AfterCreatNewDataForApprovalCustomEvent(this.getView(),
        "keyForAfterCreatNewData", "afterCreatNewDataForApprovalCustomEvent",null,
        getTaskHandleContext(), null, getAuditTaskElements());
    FormViewPluginProxy proxy = (FormViewPluginProxy)getView().getService(FormViewPluginProxy.class);
    proxy.fireCustomEvent(args);
    // Decision options are read only after the event has fired, so they reflect the audit task
    // element as the listeners left it. If no options exist, this throws after the listeners have
    // already run.
    setDecisionOptionIntoPageCache();
  }

  /**
   * 设置审批页面缓存
   *
   * @param context
   */
  protected void setPageCacheForAudit(TaskHandleContext context) {
    UserTask element = context.getFlowElement();
    Map<String, String> cacheMap = new HashMap();
    setPageCacheForYzj(element, cacheMap);
    // Decision caches are built only for editable audit or bill tasks. View-only pages and other
    // task types get only the Yunzhijia entries.
    if (!context.getOnlyView() && (AuditTask.class.isInstance(element) || BillTask.class.isInstance(element))) {
      // 设置审批决策相关缓存
      setApprovalDecisionsByInit(element, cacheMap);
    }
    if (WfUtils.isNotEmptyForMap(cacheMap)) {
      getPageCache().put(cacheMap);
    }
  }

  /**
   * 根据参数获取任务上下文并写入页面缓存
   */
  protected TaskHandleContext getTaskInfoByParams(Map<String, Object> customParams) {
    // Task information is cached first. The flow-element entries are then collected in one map and
    // written with a single put, which is skipped when the map is empty.
    TaskHandleContext context = getTaskInfo(customParams);
    setPageCacheForTaskInfo(context, customParams);
    UserTask element = context.getFlowElement();
    Map<String, String> cacheMap = new HashMap();
    setPageCacheInfoFlowElement(element, cacheMap);
    // Button-visibility entries are computed only for AuditTask elements.
    if (element instanceof AuditTask) {
      setPageCacheForElementButtonVisible((AuditTask) element, cacheMap, context);
    }
    Map<String, Object> varaibles = context.getVaraibles();
    // Process variables are cached as one JSON string under procVariableValues, and only when
    // there is at least one.
    if (null != varaibles && !varaibles.isEmpty()) {
      cacheMap.put("procVariableValues", SerializationUtils.toJsonString(varaibles));
    }
    if (WfUtils.isNotEmptyForMap(cacheMap)) {
      getPageCache().put(cacheMap);
    }
    return context;
  }

  private TaskHandleContext getTaskInfo(Map<String, Object> customParams) {
    TaskHandleContext context = new TaskHandleContext();
    // 当前用户已禁用时不加载任务
    boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
    // A disabled user gets a context that holds only the no-task flag and the reason key. None of
    // the parameters below are read in that case.
    if (!userEnable) {
      context.setTaskExist(Boolean.FALSE);
      context.setTaskNotExistReason("taskNotExistReason_userAccount");
      return context;
    }
    TashHandleParam param = new TashHandleParam();
    Long activityId = WfUtils.normalizeId(getValueFromMap(customParams, "activityId"));
    param.setActivityId(activityId);
    String obj = getValueFromMap(customParams, ONLYVIEW);
    // A missing onlyView leaves the page operable. Only "true", case ignored, makes it view-only.
    param.setOnlyView(obj == null ? Boolean.FALSE : Boolean.valueOf(obj));

    Object taskId = getValueFromMap(customParams, "taskId");
    // "tId" is the fallback key when "taskId" is absent or empty.
    if (WfUtils.isEmptyString(taskId)) {
      taskId = customParams.get("tId");

    }
    // 当来自于pc打开页面时，参数isPCShow必填，为true表示pc打开，为false表示mob打开
    Boolean isPCShow = Boolean.TRUE;
    Object isPCShowFromCustom = customParams.get(ISPCSHOW);
    // A missing isPCShow means PC. Any present value other than "true" (case ignored) means
    // mobile, so "yes" or "1" gives false.
    if (null != isPCShowFromCustom) {
      isPCShow = Boolean.parseBoolean(isPCShowFromCustom.toString());
    }
    param.setPCShow(isPCShow);
    // The lowercase "taskid" key is read only for mobile opens, and only when neither "taskId" nor
    // "tId" gave a value.
    if (WfUtils.isEmptyString(taskId)) {
      if (!isPCShow) {
        taskId = customParams.get("taskid");
      }
    }

    String type = getValueFromMap(customParams, "type");

    Object processInstanceId = customParams.get(PROCESSINSTANCEID);
    // Fallback for callers that send only a process instance: its id becomes the task id, but only
    // when no task id and no activity id were given. For DingDing callers the type is then forced
    // to "dynApply", replacing any "type" parameter.
    if (WfUtils.isEmptyString(taskId)) {
      if (WfUtils.isEmptyString(activityId)) {
        if (WfUtils.isNotEmptyString(processInstanceId)) {
          taskId = processInstanceId;
          if (isFromDingDing(customParams)) {
            type = "dynApply";
          }
        }
      }
    }

    param.setTaskId(WfUtils.getLongValueFromObj(taskId));
    param.setType(type);
    obj = getValueFromMap(customParams, "billExist");
    // billExist is forwarded only when it parses to true. A "false" value or a missing one leaves
    // the param's own default in place.
    if (obj != null && Boolean.parseBoolean(obj)) {
      param.setBillExist(Boolean.parseBoolean(obj));
    }
    // queryScene and checkRight are forwarded only when non-empty, so blank values never reach the
    // task context.
    String queryScene = getValueFromMap(customParams, QUERY_SCENE);
    if (WfUtils.isNotEmpty(queryScene)) {
      param.setCustomParams(QUERY_SCENE, queryScene);
    }
    String checkRight = getValueFromMap(customParams, "checkRight");
    if (WfUtils.isNotEmpty(checkRight)) {
      param.setCustomParams("checkRight", checkRight);
    }
    if (null != this.getPageCache()) {
      // Variable names cached on this page earlier are forwarded with the request. The variables
      // returned in the context are cached as procVariableValues by getTaskInfoByParams.
      String procVariableNames = this.getPageCache().get("procVariableNames");
      if (WfUtils.isNotEmpty(procVariableNames)) {
        param.setCustomParams("procVariableNames", procVariableNames);
      }
    }
    // 传入pkId时按业务主键查找任务
    Object businessKeyObj = customParams.get("pkId");
    if (WfUtils.isNotEmptyString(businessKeyObj)) {
      param.setBusinessKey(businessKeyObj.toString());
      // 从wf打开
      if (YunzhijiaCommonUtil.encode("wf").equals(customParams.get("src"))) {
        // 有accountId时按url方式显示
        if (WfUtils.isNotEmptyString(customParams.get("accountId"))) {
          param.setCustomParams("showByURL", true);
        }
      }

    }

    // 根据参数获取任务上下文
    TaskService taskService = super.getTaskService();
    // This assigns the local context created above. The field of the same name is not touched.
    context = taskService.setUpTaskHandleContext(param);
    return context;
  }
}
