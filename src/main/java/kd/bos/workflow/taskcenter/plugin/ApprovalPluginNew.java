package kd.bos.workflow.taskcenter.plugin;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.stream.Collectors;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ClientCallback;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.login.util.ThirdLightAppUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.mcontrol.MBarItemAp;
import kd.bos.mservice.form.FormService;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.Pair;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.constants.StencilConstants;
import kd.bos.workflow.bpmn.model.AdvAppScheme;
import kd.bos.workflow.bpmn.model.AdvAppSchemeModel;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BtnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.ParticipantStrategy;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.management.plugin.WFBillSummaryUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.entity.ApprovalRecordParam;
import kd.bos.workflow.taskcenter.plugin.entity.MobileApprovalRecordParam;
import kd.bos.workflow.taskcenter.plugin.entity.YzjParam;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalButtonSettingUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;
import kd.bos.workflow.taskcenter.plugin.util.ShowForm;
import kd.bos.workflow.taskcenter.plugin.util.ShowFormResult;
import kd.bos.workflow.taskcenter.plugin.util.SignServiceUtil;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSetting;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSettingCustomEvent;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.NextUserTaskNode;
import kd.bos.workflow.util.WfBOUtil;

/**
 * Approval page plugin. Task, element and decision data are kept in the page cache as strings
 * under the keys below. Lists and objects are stored there as JSON.
 * <p>
 * Approval page plugin for task processing. It copies task data into the page cache as string
 * values and shows the bill form, either as a form or in an iframe.
 * <p>
 * Plugin behind the approval task pages: it shows the approval record and the optional panels, and
 * submits the task under a per-task distributed lock.
 * <p>
 * Approval page plugin that works out the next nodes and participants and caches them in the page
 * cache for the form.
 * <p>
 * Values deserialized from page-cache JSON are cast to generic maps and lists throughout this
 * class.
 * <p>
 * Mobile approval page plugin: copies request parameters into the page cache, works out the chosen
 * next participants, tells which client opened the page, and starts discussion groups.
 * <p>
 * 新审批插件
 */
@SuppressWarnings("unchecked")
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {
  private static final long serialVersionUID = -6172489486048136824L;

  private static final String APPTYPE = "apptype";
  private static final String CURRENT_NODE_FOR_NEXT_DEAL_PERSON_ITEMS = "currentNodeForNextDealPersonItems";
  private static final String ERROR = "error";
  private static final String FLEXPANELAP_BILLNOTEXIST = "flexpanelap_billnotexist";
  private static final String IMAGEAP_BILLNOTEXIST = "imageap_billnotexist";
  // 业务单据因故障不可用
  private static final String FLEXPANELAP_BILLEXCEPTION = "flexpanelap_billexception";
  /**
   * Label that replaces the bill area: on PC it shows when ShowForm fails, and loadBillPage shows
   * it when the third-party bill URL is the literal "CT".
   */
  private static final String LABEL_NOSHOWBILLPAGE="label_noshowbillpage";
  private static final String NUMBER = "number";
  private static final String QUERY_SCENE = "queryScene";
  /**
   * Resource id of the localized "system exception" text; several handlers pass the same id as a
   * literal string.
   */
  private static final String APPROVAL_PLUGIN_NEW_25 = "ApprovalPluginNew_25";
  /**
   * Page-cache key holding a row index; setCloseModifyPageDataItems reads that row's next-node
   * value, then removes the key so the following dialog close falls back to the focused grid row.
   */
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

  /**
   * Separator joined into composite cache values, for example a decision value
   * "Agree_and_A1_and_approve" (text, number, audit type) or a next-person value
   * "101、102、_and_node2_and_false" (ids, node id, Yunzhijia flag); code that splits these values
   * reads fixed positions.
   */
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

  /**
   * getApprovalButtonSetting-style keys aside, this marker is a trailing "$" on a form key:
   * validateBillInfo, saveBillInfo and showBillPageForSummary treat a realFormKey ending in "$" as
   * a bill summary number with that character stripped.
   */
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

  /**
   * Prefix of a per-node flag; setPageCacheForPersonRange appends the task definition key and sets
   * it to "true" so the participant range of that node is loaded only once per page.
   */
  protected static final String LOADPAGECACHEFORPERSONRANGE = "loadPageCacheForPersonRange";

  protected static final String TERMINATEMSG = "terminatemsg";

  protected static final String AUDITTYPE = "auditType";

  protected static final String AUDITNUMBER = "auditNumber";

  protected static final String TERMINAL_VARIABLES = "terminalVariables";

  /**
   * Flag set by showAddSignPageMobile; while it is "true", getNextNodeData ignores the cached
   * next-node data and recomputes it, then removes the flag.
   */
  protected static final String AUDITCACHEUNUSABLE = "auditCacheUnUsable";

  public static final String BOS_WF_FORMPLUGIN = "bos-wf-formplugin";

  public static final String BOS_WF_ENGINE = "bos-wf-engine";

  public static final String WFSENSITIVECALLBACKFLAG = "WfSensitiveCallBackFlag";

  /**
   * getNextUserTaskNode stores the participant-link visibility here for the approve decision, as
   * "true" or "false".
   */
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
  /**
   * One entry per next node that is a CallActivity, always false; getNextUserTaskNode recreates
   * the list on each run and getIsOpenAfterParticipant compares its size with the number of
   * distinct next nodes.
   */
  protected List<Boolean> isOpenAfterParticipantList = null;
  /**
   * Node of the current task, loaded lazily by getAuditTaskElements from the cached process ids
   * and returned as is once it is non-null.
   */
  FlowElement elements = null;
  /**
   * Task context built lazily by getTaskHandleContext; once set, later calls reuse it instead of
   * asking the task service again.
   */
  TaskHandleContext context = null;

  /**
   * Handles the "InCurrentForm" custom event, whose JSON arguments may carry a "newPageId"; that
   * id replaces "billPageId" in the cache, so later bill operations, approval record parameters
   * and extend buttons target the new bill page.
   */
  @Override
  public void customEvent(CustomEventArgs e) {
    if (null != e) {
      String customEventKey = e.getKey();
      if (WfUtils.isNotEmpty(customEventKey)) {
        if ("InCurrentForm".equals(customEventKey)) {

          String eventArgs = e.getEventArgs();
          try {
            if (WfUtils.isNotEmpty(eventArgs)) {
              // The arguments are parsed as a JSON object; blank arguments, a null parse result or
              // a blank newPageId leave the cached page id unchanged.
              JSONObject eventArgsForJson = (JSONObject) SerializationUtils.fromJsonString(eventArgs, JSONObject.class);
              if (null != eventArgsForJson) {
                String newPageId = eventArgsForJson.getString("newPageId");
                if (WfUtils.isNotEmpty(newPageId)) {
                  this.getPageCache().put("billPageId", newPageId);
                }
              }
            }

          } catch (Exception exception) {
            // Any parse or cache failure is shown to the user as a system error with the stack
            // trace and logged, rather than thrown out of the event.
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
    // Reads the entity number and business key cached by setPageCacheForTaskInfo and asks WfUtils
    // for a third-party bill URL. A blank URL means the bill is shown as a platform form through
    // showBillPage; "CT" only reveals the no-bill label; any other URL is loaded into an iframe by
    // showOtherBill.
    TaskHandleContext taskInfos = context;
    String entityNumber = getPageCache().get(ENTITYNUMBER);
    String businessKey = getPageCache().get(BUSINESSKEY);
    String url = WfUtils.buildTrdBillShowPageURL(businessKey, entityNumber);
    if (StringUtils.isNotBlank(url)) { //加载外部链接单据体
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
    // Reads the decision options of the current node and stores them as JSON under
    // "decisionOptionList", the key getDecisionOptionList reads back when the field is empty. A
    // node that is not a UserTask, or has no options, makes this throw a WFTaskException, so
    // callers abort page setup in that case.
    Map<String, String> pageCacheMap = new HashMap();
    /**1、将审批操作选项集合存入缓存*/
    decisionOptionList = getDecisionOptions(this.getAuditTaskElements());
    if (!Objects.isNull(decisionOptionList) && !decisionOptionList.isEmpty()) {
      pageCacheMap.put(DECISIONOPTIONS, SerializationUtils.toJsonString(decisionOptionList));
      getPageCache().put(pageCacheMap);

    } else {
      throw new WFTaskException(WFErrorCode.decisionOptionsNotExist());
    }
  }

  /**
   * 获取节点审批决策选项
   */
  protected List<DecisionOption> getDecisionOptions(FlowElement element) {
    // Only a UserTask carries decision options; any other element, or null, gives null, which
    // setDecisionOptionIntoPageCache turns into an exception.
    if (element instanceof UserTask) {
      return ((UserTask)element).getDecisionOptions();
    }
    return null;
  }

  /**
   * 触发审批页事件
   */
  protected void trigAfterCreatNewDataForApprovalCustomEvent(){
    // Fires the after-create event to every plugin of this view with the task context and the
    // cached node element, then caches the decision options. Both read the same node object held
    // in the elements field, so the cached options are taken from that object after the listeners
    // have run.
    AfterCreatNewDataForApprovalCustomEvent args = new AfterCreatNewDataForApprovalCustomEvent(this.getView(),
        "keyForAfterCreatNewData", "afterCreatNewDataForApprovalCustomEvent",null,
        getTaskHandleContext(), null, getAuditTaskElements());
    FormViewPluginProxy proxy = (FormViewPluginProxy)getView().getService(FormViewPluginProxy.class);
    proxy.fireCustomEvent(args);
    setDecisionOptionIntoPageCache();
  }

  /**
   * 设置审批页面缓存
   *
   * @param context
   */
  protected void setPageCacheForAudit(TaskHandleContext context) {
    // Always caches the Yunzhijia flags of the node; the decision cache is built only when the
    // page is not view-only and the node is an AuditTask or BillTask. All values are collected in
    // one map and written with a single put, and an empty map writes nothing.
    UserTask element = context.getFlowElement();
    Map<String, String> cacheMap = new HashMap();
    setPageCacheForYzj(element, cacheMap);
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
    // Order matters here: setPageCacheForTaskInfo writes "isDelegateTask" straight into the page
    // cache, and setPageCacheForElementButtonVisible reads that key back, so the task data must be
    // cached before the button visibility is worked out. Process variables are kept as JSON under
    // "procVariableValues".
    TaskHandleContext context = getTaskInfo(customParams);
    setPageCacheForTaskInfo(context, customParams);
    UserTask element = context.getFlowElement();
    Map<String, String> cacheMap = new HashMap();
    setPageCacheInfoFlowElement(element, cacheMap);
    if (element instanceof AuditTask) {
      setPageCacheForElementButtonVisible((AuditTask) element, cacheMap, context);
    }
    Map<String, Object> varaibles = context.getVaraibles();
    if (null != varaibles && !varaibles.isEmpty()) {
      cacheMap.put("procVariableValues", SerializationUtils.toJsonString(varaibles));
    }
    if (WfUtils.isNotEmptyForMap(cacheMap)) {
      getPageCache().put(cacheMap);
    }
    return context;
  }

  /**
   * Translates the page's custom parameters into a TashHandleParam and lets the task service build
   * the context. A disabled current user short-cuts this with a context whose task does not exist
   * and whose reason key is "taskNotExistReason_userAccount".
   */
  private TaskHandleContext getTaskInfo(Map<String, Object> customParams) {
    TaskHandleContext context = new TaskHandleContext();
    // 当前用户已禁用时不加载任务
    boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
    if (!userEnable) {
      context.setTaskExist(Boolean.FALSE);
      context.setTaskNotExistReason("taskNotExistReason_userAccount");
      return context;
    }
    TashHandleParam param = new TashHandleParam();
    // "activityId" is normalized to a Long and later decides whether a process instance id may
    // stand in for the task id.
    Long activityId = WfUtils.normalizeId(getValueFromMap(customParams, "activityId"));
    param.setActivityId(activityId);
    String obj = getValueFromMap(customParams, ONLYVIEW);
    // A missing "onlyView" parameter means the page can act on the task; any present value is
    // parsed as a boolean.
    param.setOnlyView(obj == null ? Boolean.FALSE : Boolean.valueOf(obj));

    Object taskId = getValueFromMap(customParams, "taskId");
    // The task id is looked up in order: "taskId", then "tId", then, for mobile pages only,
    // "taskid", and finally the process instance id when no activity id was given. For example a
    // mobile page with only taskid=123 resolves to 123.
    if (WfUtils.isEmptyString(taskId)) {
      taskId = customParams.get("tId");

    }
    // 当来自于pc打开页面时，参数isPCShow必填，为true表示pc打开，为false表示mob打开
    Boolean isPCShow = Boolean.TRUE;
    // Pages opened from PC must pass "isPCShow"; when it is absent the page is treated as PC.
    Object isPCShowFromCustom = customParams.get(ISPCSHOW);
    if (null != isPCShowFromCustom) {
      isPCShow = Boolean.parseBoolean(isPCShowFromCustom.toString());
    }
    param.setPCShow(isPCShow);
    if (WfUtils.isEmptyString(taskId)) {
      if (!isPCShow) {
        taskId = customParams.get("taskid");
      }
    }

    String type = getValueFromMap(customParams, "type");

    // With no task id and no activity id, a non-empty "processInstanceId" is used as the task id;
    // for pages opened with apptype "dd" the type also becomes "dynApply".
    Object processInstanceId = customParams.get(PROCESSINSTANCEID);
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

    // The id is converted to a Long at this point; an empty value still goes to the service, which
    // then decides whether a task exists.
    param.setTaskId(WfUtils.getLongValueFromObj(taskId));
    param.setType(type);
    obj = getValueFromMap(customParams, "billExist");
    // "billExist" is only forwarded when it is "true"; "false" or absence leaves the parameter's
    // own default.
    if (obj != null && Boolean.parseBoolean(obj)) {
      param.setBillExist(Boolean.parseBoolean(obj));
    }
    String queryScene = getValueFromMap(customParams, QUERY_SCENE);
    if (WfUtils.isNotEmpty(queryScene)) {
      param.setCustomParams(QUERY_SCENE, queryScene);
    }
    String checkRight = getValueFromMap(customParams, "checkRight");
    if (WfUtils.isNotEmpty(checkRight)) {
      param.setCustomParams("checkRight", checkRight);
    }
    // "procVariableNames" cached by an earlier step is passed on, presumably so the context
    // carries those variables; a null page cache is tolerated here.
    if (null != this.getPageCache()) {
      String procVariableNames = this.getPageCache().get("procVariableNames");
      if (WfUtils.isNotEmpty(procVariableNames)) {
        param.setCustomParams("procVariableNames", procVariableNames);
      }
    }
    // 传入pkId时按业务主键查找任务
    Object businessKeyObj = customParams.get("pkId");
    // A "pkId" parameter is taken as the business key of the bill whose task is wanted.
    if (WfUtils.isNotEmptyString(businessKeyObj)) {
      // When the source parameter equals the encoded "wf" value and an "accountId" is present, the
      // context is asked to show the page by URL, which later drives isShowByURL.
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
    // All lookups above only fill the parameter object; this call is where the engine resolves
    // task, node, form keys and bill existence.
    context = taskService.setUpTaskHandleContext(param);
    return context;
  }


	
    /**
     * Copies the task context into one string map and writes it with a single put. When the
     * context holds a task, its ids, names, state, form keys and flags are cached; otherwise only
     * the task id and process instance id from the request are kept. "isShowByURL" and
     * "isTaskExist" are written in both cases.
     */
    private void setPageCacheForTaskInfo(TaskHandleContext taskInfos, Map<String, Object> customParams) {

        TaskInfo entity = taskInfos.getTask();
        // Initial capacity sized for the number of keys written for a real task.
        Map<String, String> cacheMap = new HashMap<>(33);

        if (null != entity) {
            // 页面获取Bill数据
            String entitynumber = entity.getEntityNumber();
            String businesskey = entity.getBusinessKey();

            Boolean isBillExist = taskInfos.getBillExist();
            //是否是抄送
            Object onlyView = taskInfos.getOnlyView();
            //任务类型
            String type = taskInfos.getType();
            Long taskid = taskInfos.getTaskId();
            Long processInstanceId = entity.getProcessInstanceId();
            Long executionid = entity.getExecutionId();
            Long processDefinitionId = entity.getProcessDefinitionId();

            // Page-cache values are strings, so a missing definition key is stored as an empty
            // string instead of null.
            String taskdefinitionkey = null == entity.getTaskDefinitionKey() ? "" : entity.getTaskDefinitionKey();
            Long parenttaskid = entity.getParentTaskId();
            String entityname = entity.getEntityName().getLocaleValue();
            String subject = entity.getSubject().getLocaleValue();
            String startName = null;
            ILocaleString startNameLoc = entity.getStartName();
            if (null != startNameLoc) {
                startName = startNameLoc.getLocaleValue();
                // A start name whose localized value is the text "null" falls back to its zh_CN
                // value.
                if ("null".equals(startName)) {
                    startName = startNameLoc.getLocaleValue_zh_CN();
                }
            }

            UserTask flowElement = taskInfos.getFlowElement();
            Long starterid = entity.getStarterId();
            //判断是do_transfer的动作有没有的权限
            Boolean isAllowTransfer = ApprovalPluginUtil.isAllowTransfer(flowElement, taskInfos.getTask());

            //是否允许加签（审批节点按会签设置）
            Boolean isAllowAddSign = Boolean.FALSE;
            //获取当前节点编号
            String curNode = "";
            // Adding signers is allowed only for countersigned AuditTask nodes; CURNODE is the
            // node number later passed to bill forms and validation variables.
            if (null != flowElement) {
                if (AuditTask.class.isInstance(flowElement)) {
                    AuditTask auditElement = (AuditTask) taskInfos.getFlowElement();
                    isAllowAddSign = auditElement.isCountersigned();
                }
                curNode = flowElement.getNumber();
            }

           //获取是否是委托任务
            Boolean isDelegateTask = taskInfos.getDelegate();
            // Stored as "false" when the context has no delegate flag, so readers can parse it
            // without a null check.
            cacheMap.put( "isDelegateTask", null == isDelegateTask ? "false" : isDelegateTask.toString());


            //封装委托处理的权限
            if (isDelegateTask != null && isDelegateTask) {
                // For delegate tasks, the trust-handle configuration turns adding signers off
                // again even on a countersigned node.
                Boolean trustHandle = WfConfigurationUtil.isTrustHandle();
                if (trustHandle) {
                    isAllowAddSign = Boolean.FALSE;
                }
            }
            cacheMap.put("allowaddsign", String.valueOf(isAllowAddSign));
            cacheMap.put("isAllowTransfer", String.valueOf(isAllowTransfer));
            cacheMap.put("taskid", String.valueOf(taskid));
            cacheMap.put("businesskey", businesskey);
            cacheMap.put("executionid", String.valueOf(executionid));
            cacheMap.put("processInstanceId", String.valueOf(processInstanceId));
            cacheMap.put("processDefinitionId",String.valueOf(processDefinitionId));
            cacheMap.put("taskdefinitionkey", taskdefinitionkey);
            cacheMap.put("category", Optional.ofNullable(entity.getCategory()).orElse(""));
            cacheMap.put("fromHistory", String.valueOf(taskInfos.isFromHistory()));
            cacheMap.put("entitynumber", entitynumber);
            cacheMap.put("entityname", WfUtils.isNotEmptyString(entityname) ? entityname : "");
            cacheMap.put("startName", WfUtils.isNotEmpty(startName) ? startName : "");
            cacheMap.put("subject", WfUtils.isNotEmpty(subject) ? subject : "");
            cacheMap.put("starterid", WfUtils.isNotEmpty(starterid) ? starterid.toString() : "");
            // An empty parent task id is stored as "0"; showYunzhijiaPage parses this value as a
            // long.
            cacheMap.put("parenttaskid", WfUtils.isEmpty(parenttaskid) ? "0" : String.valueOf(parenttaskid));
            //判断是否只读 抄送
            if (null != onlyView) {
                cacheMap.put("onlyView", onlyView.toString());
            }
            cacheMap.put("tasktype", type);

            ILocaleString startNameFormat = null;
            // The formatted start name of a historic or runtime task entity is preferred; any
            // other entity, or a null format, falls back to the plain start name.
            if (entity instanceof HistoricTaskInstanceEntity) {
                startNameFormat = ((HistoricTaskInstanceEntity) entity).getStartNameFormat();
            } else if (entity instanceof TaskEntity) {
                startNameFormat = ((TaskEntity) entity).getStartNameFormat();
            }

            //统一业务数据单据发起人取法
            if (null == startNameFormat)
                startNameFormat = entity.getStartName();
            // The business starter name and starter id are cached under their own keys, separately
            // from startName, for pages that show the bill's applicant.
            cacheMap.put("bizStarterName", null == startNameFormat ? "" : startNameFormat.getLocaleValue());
            cacheMap.put("bizStarter", String.valueOf(entity.getStarterId()));
            if (WfUtils.isNotEmpty(entity.getValidateOperation())) {
                cacheMap.put("validateOperation", entity.getValidateOperation());
            }

            // Written as the text of the context's bill-exist flag; the mobile title below is
            // looked up only when that flag is true.
            cacheMap.put("isBillExist", isBillExist.toString());
            Boolean isPCShow = taskInfos.getPcShow();
            cacheMap.put("isPCShow", isPCShow.toString());

            //移动端且单据存在时，缓存移动端标题
            if (!isPCShow && null != isBillExist && isBillExist) {
                // Mobile pages take their title from the bill itself; the lookup may find no bill,
                // in which case the cached title is null.
                String subjectformob = null;
                ILocaleString mobSubject = getTaskService().getSubjectValue(businesskey, entitynumber, Boolean.FALSE);
                if (mobSubject != null) { //有可能单据查不到，标题为空
                    subjectformob = mobSubject.getLocaleValue();
                }
                cacheMap.put("subjectformob", subjectformob);
            }

            //单据表单key
            String formKey = taskInfos.getFormKey();
            if (WfUtils.isNotEmpty(formKey)) {
                cacheMap.put("formkey", formKey);
            }

            //手机单据表单key
            String mobileFormKey = taskInfos.getMobileFormKey();
            if (WfUtils.isNotEmpty(mobileFormKey)) {
                cacheMap.put("mobileformkey", mobileFormKey);
            }

            // realFormKey is the key the bill is actually shown with: the PC form key on PC, the
            // mobile form key otherwise. A mobile key ending in "&mfm" also caches that suffix as
            // "modelType", and isMobileFormModel later checks the same suffix to skip bill
            // operations.
            String realFormKey = null;
            if (isPCShow) {
                realFormKey = formKey;
            } else {
                realFormKey = mobileFormKey;
                if (mobileFormKey != null && mobileFormKey.endsWith("&mfm")) {
                    // 标记移动表单的模型类型
                    cacheMap.put("modelType", "&mfm");
                }
            }
            cacheMap.put("realFormKey",realFormKey);
            // Suspension and active state strings are read later by isManualSuspend,
            // validateBillInfo and showBillPageForSummary.
            cacheMap.put("SUSPENSIONSTATE", entity.getSuspensionState());
            cacheMap.put("ACTIVESTATE", String.valueOf(entity.isActive()));

            cacheMap.put("BILLNO", entity.getBillNo());
            cacheMap.put("CURNODE", curNode);

            cacheMap.put("processingMobilePage", entity.getProcessingMobilePage());
        	//设置处理人
            if(entity instanceof HistoricTaskInstanceEntity) {
            	
            	// Only a historic task carries the assignee id; it is cached for the withdraw
            	// check.
            	Long assigneeId = ((HistoricTaskInstanceEntity) entity).getAssigneeId();
            	if (WfUtils.isNotEmpty(assigneeId)) {
                    cacheMap.put("assigneeid", assigneeId.toString());
                }
            }

            // Control flags of the task; SignServiceUtil reads this string to decide whether
            // signing is added or verified.
            cacheMap.put("taskcontrol", String.valueOf(entity.getControl()));
        }else if(null != taskInfos){
            //任务实体为空，要把参数放入缓存中

            Object taskId = customParams.get("taskId");
            // Without a task entity the request parameters are the only source, with "tId" used
            // when "taskId" is empty.
            if (WfUtils.isEmptyString(taskId)) {
                taskId = customParams.get("tId");
            }
            if (WfUtils.isNotEmptyString(taskId)) {
                cacheMap.put("taskid", taskId.toString());
            }

            Object processInstanceId = customParams.get("processInstanceId");
            if (WfUtils.isNotEmptyString(processInstanceId)) {
                cacheMap.put("processInstanceId", processInstanceId.toString());
            }


        }
        // These two flags are written even when no task was found, so pages can test "isTaskExist"
        // before reading anything else.
        cacheMap.put("isShowByURL", String.valueOf(taskInfos.isShowByURL()));
        cacheMap.put("isTaskExist", String.valueOf(taskInfos.getTaskExist()));

        // The map is filtered by WfUtils before writing; an empty result skips the put.
        WfUtils.getCacheMapForFilter(cacheMap);
        if(WfUtils.isNotEmptyForMap(cacheMap)) {
            this.getPageCache().put(cacheMap);
        }
        
    }
    
    /**
     * Shows an external bill by hiding the platform bill panel, showing the HTML panel and loading
     * the given URL into a full-size iframe inside the "htmlap" control.
     */
    protected void showOtherBill(String formkey) {
    	//对于其他非bos的应用显示，需要使用html的方式
    	this.getView().setVisible(Boolean.FALSE,"flexpanel_yyym");
    	this.getView().setVisible(Boolean.TRUE,"flexpanel_html");
    	Html htmlap = this.getView().getControl("htmlap");
    	htmlap.setConent("<iframe style=\"width:100%;height:100%\" src=" + formkey + "></iframe>");
    }

    
    /**
     * Sets two flags from the node type. For example a YunzhijiaTask with back-to-back voting
     * caches isYunzhijiaTask "true" and isBackToBackVote "true", while any other node caches
     * "false" for both.
     */
    private void setPageCacheForYzj(UserTask element,Map<String, String> cacheMap) {
    	
    	//云之家任务
    	Boolean isYunzhijiaTask = Boolean.FALSE;
        //云之家任务是否为背靠背投票
        Boolean isBackToBackVote = Boolean.FALSE;
    	if(YunzhijiaTask.class.isAssignableFrom(element.getClass())) {
    		isYunzhijiaTask = Boolean.TRUE; //是云之家任务
            if(((YunzhijiaTask)element).getBackToBackVote()){
                isBackToBackVote = Boolean.TRUE;//云之家背靠背投票任务
            }
    	}
    	//设置是否是云之家任务
    	cacheMap.put("isYunzhijiaTask", isYunzhijiaTask.toString());
        //设置是否是云之家背靠背投票任务
        cacheMap.put("isBackToBackVote", isBackToBackVote.toString());
    	
    }
	
	/**
	 * Returns the cached context when present. Otherwise the form's custom parameters pass through
	 * ApprovalPluginUtil.getTypeFromParams and then getTaskInfoByParams, which also fills the page
	 * cache, so the first call has side effects that later cache readers rely on.
	 */
	protected TaskHandleContext getTaskHandleContext() {
        if(context != null) {
            return context;
        }
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        ApprovalPluginUtil.getTypeFromParams(customParams);
        context = getTaskInfoByParams(customParams);
        return context;
	}
	
	
	/**
	 * Returns the cached node when set; otherwise looks the node up by the process definition id,
	 * process instance id and task definition key that setPageCacheForTaskInfo cached. A null
	 * result is not kept, so the lookup repeats on the next call.
	 */
	public  FlowElement getAuditTaskElements() {
        if (elements != null) {
            return elements;
        }
        Long processDefinitionId = WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
        Long processInstanceId = WfUtils.normalizeId( getPageCache().get("processInstanceId"));
        String taskdefinitionkey = getPageCache().get("taskdefinitionkey");
        elements = ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId, taskdefinitionkey, null);
        return elements;

    }
	
    /**
     * Works out button visibility for an AuditTask and adds it to the caller's cache map as
     * "true"/"false" strings under the button keys.
     */
    protected void setPageCacheForElementButtonVisible(UserTask element, Map<String, String> cacheMap, TaskHandleContext context) {
           
        // 转办显隐
    	Boolean isAuditTask = AuditTask.class.isInstance(element);
        // Transfer permission depends on both the node settings and the task, and coordinate
        // permission on the node alone.
        Boolean btntransferVisible = ApprovalPluginUtil.isAllowTransfer(element, context.getTask());
        Boolean btnCoordinateVisible = element.isAllowCoordinate();
        
        // 转办协调面板（只对审批节点）
        Boolean isShowTaskDealPanelFinal = Boolean.FALSE;
        // The task-deal panel is offered only for AuditTask nodes and follows the transfer
        // permission as computed here, before the delegate rule below may hide the transfer
        // button.
        if(isAuditTask) {
        	isShowTaskDealPanelFinal = btntransferVisible;
        }

        //委托不能进行 转办和协调
        String isDelegateTask = getPageCache().get("isDelegateTask");
        // For a delegate task under trust handling, transfer and coordinate are both hidden; this
        // relies on "isDelegateTask" being cached already.
        if(!WfUtils.isEmpty(isDelegateTask) && Boolean.parseBoolean(isDelegateTask)  && WfConfigurationUtil.isTrustHandle()){
            btntransferVisible =Boolean.FALSE;
            btnCoordinateVisible =Boolean.FALSE;
        }

        // 抄送显隐
        Boolean isShowCirculateBtn = ApprovalPluginUtil.isAllowCirculate(element, context.getTask());
        
        //挂起
        Boolean isManualSuspend = isManualSuspend();

        // The manual-suspend flag is cached with the button flags so the page can disable actions
        // on a suspended task.
        cacheMap.put("btntransfer", btntransferVisible.toString());
        cacheMap.put("btncoordinate", btnCoordinateVisible.toString());
        cacheMap.put("showTaskDealPanel", isShowTaskDealPanelFinal.toString());
        cacheMap.put("btncirculation", isShowCirculateBtn.toString());
        cacheMap.put("manualSuspend", isManualSuspend.toString());
    }

    /**
     * Any non-empty suspension state other than the active state code counts as suspended; a
     * missing or empty state counts as not suspended.
     */
    protected boolean isManualSuspend(){
        boolean isManualSuspend = false;
        String suspensionState = getPageCache().get("SUSPENSIONSTATE");
        if(WfUtils.isNotEmpty(suspensionState) && !ManagementConstants.ACTIVE.getStateCode().equals(suspensionState)){
            isManualSuspend = true;
        }
        return isManualSuspend;
    }

    /**
     * Builds the decision data the pages render and caches it as JSON under "decisionsInfoMap".
     * Each option with an audit type becomes a map with a composite value, its localized text, a
     * selected flag and an entry from its number to its localized name. Options are also counted
     * by kind so the pages know whether more than one approve or more than one not-approve option
     * exists.
     */
    private void setApprovalDecisionsByInit(UserTask elements,Map<String, String> cacheMap) {

		List<Map<String, Object>> decisionList = new ArrayList<>();
		HashMap<String, Object> mapParam = null;
    	Map<String, Boolean> decisionIsMore = new HashMap<>();
    	Map<String, Object> decisionsInfoMap = new HashMap<>();
        int decisionApproval = 0;
        int decisionReject = 0;
        int decisionTerminate = 0;
        
        String decisionValue = null;
        String decisionText = null;
        Boolean isSelect = Boolean.FALSE;
        String auditType = null;
        
        //获取审批意见(设置在用户节点上的)
        List<DecisionOption> decisionOptions = elements.getDecisionOptions();
        //缓存审批意见
        getPageCache().put("decisionOptions", SerializationUtils.toJsonString(decisionOptions));
        
        // With no options the counters stay at zero and an empty decision list is still cached.
        if(null != decisionOptions && 0 != decisionOptions.size()){

            Long processInstanceId = WfUtils.normalizeId(super.getPageCache().get("processInstanceId"));
            String multiKey = null;
            ILocaleString decisionName = null;
            // When this configuration cancels default decisions, no option is preselected at all.
            boolean cancelDefaultDecision = WfConfigurationUtil.isCancelDefaultDecision();
            for(DecisionOption d :decisionOptions) {

                auditType = d.getAuditType();
                // Options without an audit type are skipped entirely: they are not listed, not
                // cached per number and not counted.
                if(WfUtils.isEmpty(auditType)){
                    continue;
                }
                multiKey = BpmnModelUtil.getDecisionNameMultiKey(elements.getId(),d.getId());
                // The display name is the per-instance multilingual value when one exists,
                // otherwise the raw option name.
                decisionName = BpmnModelUtil.getMultiLangFieldValue(processInstanceId ,multiKey, d.getName());
                if(null != decisionName){
                    decisionText = decisionName.getLocaleValue();
                }else{
                    decisionText = d.getName();
                }
                
                // For example an option named "Agree" with number "A1" and type "approve" gives
                // "Agree_and_A1_and_approve"; getSubmitData later reads the number at index 1 and
                // the type at index 2.
                decisionValue = decisionText + "_and_" + d.getNumber() + "_and_" + auditType;
                mapParam = new HashMap<>();
				mapParam.put("approvaldecisionvalue", decisionValue);
				mapParam.put("approvaldecisiontext", decisionText);
                // Keyed by the option number so getAuditNameByNumber can find the localized name;
                // the value may be null when no multilingual value exists.
                mapParam.put(d.getNumber(),decisionName);

                // Only the first option flagged as default is selected; later defaults are stored
                // as not selected.
                if(!cancelDefaultDecision && !isSelect && d.isDefaultDecision()){
    				isSelect = Boolean.TRUE;
    				mapParam.put("approvaldecisionselect", Boolean.TRUE);
    			}else{
    				mapParam.put("approvaldecisionselect", Boolean.FALSE);
    			}
				decisionList.add(mapParam);
                // Per-option key, for example "a1mobMode" for number "A1", holding the composite
                // value for the mobile page.
                cacheMap.put(d.getNumber().toLowerCase() + "mobMode", decisionValue);
				if("approve".equals(auditType)) {
					decisionApproval++;//当意见分类为通过
				}
				// Reject and forceReject are counted together, and terminate is added to them
				// below, so the not-approve total covers three types.
				if("reject".equals(auditType) || "forceReject".equals(auditType)) {
					decisionReject++;//当意见分类为拒绝
				}
				if("terminate".equals(auditType)) {
					decisionTerminate++;//当意见分类为终止
				}

            }
			// When no option was flagged as default, the first listed option is selected instead,
			// unless default decisions are cancelled.
			if(!cancelDefaultDecision &&  !isSelect && !decisionList.isEmpty()) {
				decisionList.get(0).put("approvaldecisionselect", !isSelect);
			}
        }
        decisionIsMore.put("decisionApprovalMore", decisionApproval > 1);
        // For example one "reject" and one "terminate" option give 2 and set
        // decisionNotApprovalMore true, while a single approve option leaves decisionApprovalMore
        // false.
        decisionIsMore.put("decisionNotApprovalMore", (decisionReject + decisionTerminate) > 1);
        decisionsInfoMap.put("decisionIsMore", decisionIsMore);
        decisionsInfoMap.put("decisionList", decisionList);
        cacheMap.put("decisionsInfoMap", SerializationUtils.toJsonString(decisionsInfoMap));
        logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPluginNew.setApprovalDecisionsByInit(UserTask, Map<String, String>):" + decisionsInfoMap);

    }
    
    // 单据展示
    private void showBillPage(TaskHandleContext context) {

        // Shows the platform bill panel and hides the HTML panel before the form is opened in it.
        this.getView().setVisible(Boolean.TRUE, "flexpanel_yyym");
        this.getView().setVisible(Boolean.FALSE, "flexpanel_html");
        
        // realFormKey was chosen per client by setPageCacheForTaskInfo, so PC and mobile pages
        // open different form keys here.
        String formkey = getPageCache().get("realFormKey");
        // ShowForm builds the show parameter for an audit node, targets the "flexpanel_yyym"
        // container and passes the page's "type" parameter through.
        ShowFormResult showFormResult = new ShowForm(context, ShowForm.NODETYPE_AUDIT, formkey)
                .setPageCache(this.getView().getPageCache())
                .setTargetKey("flexpanel_yyym")
                .setParameterType(getView().getFormShowParameter().getCustomParam("type"))
                .build();
        
        boolean success = showFormResult.isSuccess();
        // PC only toggles the no-bill label; mobile also tells a missing bill apart from a bill
        // page that failed to build.
        if(context.getPcShow()){
            this.getView().setVisible(!success, "label_noshowbillpage");
        }else{
            setBillExceptionInfo(success,
                    context.getBillExist(),
                    "flexpanelap_billexception",
                    "label_noshowbillpage",
                    "flexpanelap_billnotexist",
                    "imageap_billnotexist",
                    "flexpanel_yyym");
        }
        // On success the archive route is set on the parameter before the form is opened;
        // otherwise the builder's error message is shown.
        if(success){
        	FormShowParameter parameter = showFormResult.getParameter();
        	ArchiveFormService.create().setArchiveRouteInfo(getView(), parameter);
            showForm(parameter);
            return;
        }
        getView().showErrorNotification(showFormResult.getErrorMsg());
    }
  //处理字段的隐藏性
    private List<String> getDisVisbleNumbersForBill(UserTask currentNode, Boolean pcShow) {
        // Collects the field numbers the node's bill setting marks as hidden, from the PC page
        // attribute list or the mobile one. No bill setting, or an empty list, gives an empty list
        // and hides nothing.
        List<String> disVisbleNumber = new ArrayList<>();
        BillSetting billSetting = currentNode.getBillSetting();
        if (billSetting == null) return disVisbleNumber;
        if (pcShow) {
            List<BillPageAttributeConfigEntity> pcConfigs = (billSetting).getPageAttrConfig();
            if ((pcConfigs != null) && (!pcConfigs.isEmpty())) {
                for (BillPageAttributeConfigEntity cfg : pcConfigs) {
                    if (cfg.isHide())
                        disVisbleNumber.add(cfg.getFieldnumber());
                }
            } else {
                return disVisbleNumber;
            }
        } else {
            List<BillPageAttributeConfigEntity> mobileConfigs = (billSetting).getMobilePageAttrConfig();
            if ((mobileConfigs != null) && (!mobileConfigs.isEmpty())) {
                for (BillPageAttributeConfigEntity cfg : mobileConfigs) {
                    if (cfg.isHide())
                        disVisbleNumber.add(cfg.getFieldnumber());
                }
            }
        }
        return disVisbleNumber;
    }

    protected void setBillExceptionInfo(Boolean isBillPageExist, Boolean isBillDataExist, String billPanelException, String billPageNoExistLabel, String billDataNoExistPanel, String billDataNoExistImageKey, String billPanelNormal) {
        // Decides between the normal and the exception panel. For example a bill page that was
        // built but bill data that is missing gives true here: the exception panel shows, the
        // normal panel hides, the page-failed label hides, and the data-missing panel shows with
        // its image.
        Boolean isShowBillPanelException = !isBillPageExist || !isBillDataExist;
        this.getView().setVisible(isShowBillPanelException, billPanelException);
        this.getView().setVisible(!isShowBillPanelException, billPanelNormal);
        if (isShowBillPanelException) {
            this.getView().setVisible(isBillDataExist, billPageNoExistLabel);
            this.getView().setVisible(!isBillDataExist, billDataNoExistPanel);
            if (!isBillDataExist) {
                Image billImageLabel = getControl(billDataNoExistImageKey);
                billImageLabel.setUrl(PictureResourceEnum.MOBILE_BILL_NOTEXIST.getValue());
            }
        }
    }

    /**
     * Same flow as showBillPage but for a user node: the caller picks the target container, a
     * close callback and the type, and this page becomes the parent of the bill form.
     */
    protected void showBillInfoForUserTask(Object type,CloseCallBack callBack,Boolean isPCShow, TaskHandleContext context,String targetKey){

		this.getView().setVisible(Boolean.FALSE,"flexpanel_html");
        
        String formkey = getPageCache().get("realFormKey");

        // The parent page id lets the opened bill form refer back to this approval page.
        ShowFormResult showFormResult = new ShowForm(context, ShowForm.NODETYPE_USER, formkey)
                .setPageCache(getView().getPageCache())
                .setTargetKey(targetKey)
                .setParameterType(type)
                .setCallBack(callBack)
                .setParentPageId(getView().getPageId())
                .build();
        boolean success = showFormResult.isSuccess();
        if(context.getPcShow()){
            this.getView().setVisible(!success, "label_noshowbillpage");
        }else{
            setBillExceptionInfo(success,
                    context.getBillExist(),
                    "flexpanelap_billexception",
                    "label_noshowbillpage",
                    "flexpanelap_billnotexist",
                    "imageap_billnotexist",
                    "flexpanelap_bill");
        }
        if(success){
        	FormShowParameter parameter = showFormResult.getParameter();
        	ArchiveFormService.create().setArchiveRouteInfo(getView(), parameter);
            showForm(parameter);
            return;
        }

        getView().showErrorNotification(showFormResult.getErrorMsg());
    }


    /**
     * Builds a view-only show parameter for a bill or base data form. The entity's model type,
     * read from the cached form metadata, picks the base or bill parameter class, and the client
     * picks the PC or mobile variant.
     */
    @Deprecated
    protected BillShowParameter getBillShowParameter(Boolean isPCShow, String businesskey, String formId, String entitynumber) {
        BillShowParameter para_base = null;

        QFilter q = new QFilter("number", "=", entitynumber);
        QFilter[] filters = { q };
        // The metadata row is looked up by entity number; the model type it returns decides the
        // parameter class.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "modeltype", filters);
        String modelType = dynamicObject.getString("modeltype");
        FormShowParameter parameter;
        if(isPCShow){
            if ("BaseFormModel".equals(modelType)) {
                parameter = new BaseShowParameter();
            } else {
                parameter = new BillShowParameter();
            }
        }else {
            if ("BaseFormModel".equals(modelType)) {
                parameter = new MobileBaseShowParameter();
            } else {
                parameter = new MobileBillShowParameter();
            }
        }

        ((BillShowParameter) parameter).setBillStatus(BillOperationStatus.VIEW);

        // An empty business key leaves the primary key unset, so the form opens without a bill;
        // otherwise the key is converted to the entity's key type.
        if (0 != businesskey.length()) {
            ((BillShowParameter) parameter).setPkId(WfUtils.getBusinessKeyFromEntityType(businesskey, entitynumber));
        }
        ((BillShowParameter) parameter).setFormId(formId);
        ((BillShowParameter) parameter).setCustomParam("SOURCE", "WF");
        ((BillShowParameter) parameter).setCustomParam("SCENE","AUDITFLOW");
        ((BillShowParameter) parameter).setCustomParam("CURNODE", getPageCache().get("CURNODE"));
        ((BillShowParameter) parameter).setCustomParam("bizIdentifyKey", getPageCache().get("bizIdentifyKey"));

        return (BillShowParameter) parameter;
    }

    /**
     * True when realFormKey ends in "&mfm"; doBillOperation then reports success without running
     * any bill operation.
     */
    private boolean isMobileFormModel() {
        String formkey = (String) this.getPageCache().get("realFormKey");
        return formkey.endsWith("&mfm");
    }

    /**
     * Shows the process attachment panel only when the node is an AuditTask that allows uploading
     * process attachments; the node is cast to AuditTask, so other node types are not expected
     * here.
     */
    protected void initProcessAttachment() {
        Boolean showProcAttach = false;

        AuditTask auditTask = (AuditTask) getAuditTaskElements();
        if (null != auditTask) {
            if (auditTask.isAllowUploadProcAttach()) {
                showProcAttach = true;
            }
        }
        getView().setVisible(showProcAttach, new String[]{"flexpanel_procattach"});
    }

    /**
     * Shows the "reject back to node" panel when three things hold: the source node allows
     * rejecting and returning, the decision type fits the node (reject for an ordinary AuditTask,
     * forceReject for a YunzhijiaTask), and source and target nodes share the same fork structure.
     */
    protected void showRejectBackToNode(String auditType, String nextNodeId) {
        Boolean showRejectBackToNode = false;

        Long processDefinitionId = WfUtils.normalizeId((String) this.getPageCache().get("processDefinitionId"));
        Long processInstanceId = WfUtils.normalizeId((String) this.getPageCache().get("processInstanceId"));

        String srcNodeId = (String) this.getPageCache().get("taskdefinitionkey");
        RepositoryService repositoryService = WfUtils.getWfService().getRepositoryService();

        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId, processInstanceId);
        AuditTask auditTask = (AuditTask) bpmnModel.getFlowElement(srcNodeId);
        Map<String, NodeForkJoinModel> models = bpmnModel.getMainProcess().getForkJoinModels();

        // The node is re-read from the BPMN model by its definition key rather than taken from the
        // cached element.
        if (null != auditTask && auditTask.isAllowRejectAndGoBack()
                && ((!((Object) auditTask instanceof YunzhijiaTask) && "reject".equals(auditType))
                || ((Object) auditTask instanceof YunzhijiaTask && "forceReject".equals(auditType)))) {
            // For example if both nodes sit in the same parallel branch their fork structures are
            // equal and the panel shows; if either node is outside every fork/join model the panel
            // stays hidden.
            if (srcNodeId != null && nextNodeId != null && models.get(srcNodeId) != null
                    && models.get(nextNodeId) != null && // targetNode是否存在fork/join结构体中
                    models.get(srcNodeId).getForkStructure().equals(models.get(nextNodeId).getForkStructure())) {
                showRejectBackToNode = true;
            }
        }
        getView().setVisible(showRejectBackToNode, new String[]{"backtonodepanel"});
    }

    /**
     * Loads the approval history into the approval record control. Nothing is loaded when the
     * cached "isTaskExist" is not "true".
     */
    protected void showApprovalRecord(Boolean isPCShow, Boolean approvalIsNew, Boolean hideChat, Boolean isNewApprovalRecord) {
        boolean isTaskExist = Boolean.parseBoolean(super.getPageCache().get("isTaskExist"));
        if (!isTaskExist) {
            return;
        }
        Long processInstanceId = WfUtils.normalizeId((String) super.getPageCache().get("processInstanceId"));
        String businesskey = (String) super.getPageCache().get("businesskey");
        String curTaskId = (String) getPageCache().get("taskid");
        String oriClient = RequestContext.get().getClient();
        List<IApprovalRecordGroup> approvalRecordItems = null;
        try{
            // When the request came from the web client but this page's terminal way is not "web",
            // the client is switched to "mobile" while the records are built, and restored in the
            // finally block even if loading fails.
            if ("web".equalsIgnoreCase(oriClient) && !"web".equalsIgnoreCase(getTerminalWay())) {
                RequestContext.get().setClient("mobile");
            }
            approvalRecordItems = ApprovalPluginUtil.getApprovalRecordItems(
                    super.getTaskService(), processInstanceId, businesskey, curTaskId, isNewApprovalRecord);
        } finally {
            RequestContext.get().setClient(oriClient);
        }
        ApprovalRecord approvalRecord = (ApprovalRecord) this.getControl("approvalrecordap");
        approvalRecord.setYzjParameter(businesskey, String.valueOf(processInstanceId), "wf_taskCenter");
        Map<String, Object> parameters = new HashMap<>();
        // "hideMoreChat" is empty only on PC with chat enabled; every other case sends "true".
        parameters.put("hideMoreChat", isPCShow && !hideChat ? "" : "true");
        parameters.put("hideChat", hideChat ? "true" : "");
        parameters.put("isPC", isPCShow.toString());
        parameters.put("approvalIsNew", approvalIsNew);

        String billPageId = (String) this.getPageCache().get("billPageId");
        parameters.put("pageId", billPageId);
        // 其他办公系统
        boolean isDDOrQYWX = isNotFromYZJ();
        parameters.put("isDDOrQYWX", isDDOrQYWX);
        parameters.put("procInstId", processInstanceId);

        approvalRecord.setParameters(parameters);
        //审批意见
        for(IApprovalRecordGroup approvalRecordItem :approvalRecordItems){
            // Groups without children are skipped; each child gets its signature URL prepared.
            List<IApprovalRecordItem> children = approvalRecordItem.getChildren();
            if(WfUtils.isEmptyForCollection(children)){
                continue;
            }
            for(IApprovalRecordItem child :children){
                // On mobile with the new approval style, items whose node type is in the hidden
                // audit group categories get user id -1.
                if(!isPCShow){
                    //移动端中
                    if(approvalIsNew && StencilConstants.HIDE_AUDIT_GROUP_CATEGORIES.contains(child.getNodeType())){
                        child.setUserId(-1L);
                    }
                }
                SignatureUtils.handleApprovalRecordSignatureUrl(child);
            }
        }
        approvalRecord.setArData(approvalRecordItems);
        // The open ids of the people in the history are cached under "approvalRecordItems", which
        // showGroupDiscussFunc reuses instead of loading them again.
        List openIds = ApprovalPluginUtil.getOpenIdsForApprovalRecord(approvalRecordItems);
        if(WfUtils.isNotEmptyForCollection(openIds)){
            getPageCache().put("approvalRecordItems",SerializationUtils.toJsonString(openIds));
        }
    }

    /**
     * Submits the task under a distributed lock so two submissions of the same task do not
     * complete it at once. Returns false without doing anything when no task id is cached.
     */
    protected Boolean submitData(JSONObject arg) {
        if (WfUtils.isEmpty(getPageCache().get("taskid"))) {
            logger.info("page get taskId is null");
            return false;
        }

        Long taskId = Long.parseLong(getPageCache().get("taskid"));

        // For example task 123 uses the lock key "wf/taskcomplete/123".
        String key = String.format("wf/taskcomplete/%s", taskId);
        DLockInfo lockInfo = DLock.getLockInfo(key);
        // When lock info already exists for the key, another submission is assumed to be running
        // and the user only gets the "task locked" tip.
        if (lockInfo == null) {
            logger.info(String.format("taskApproval_thread, begine newThread deal data, taskId[%s]", getPageCache().get("taskid")));

            // The lock is created in try-with-resources, so it is released when doSubmitData
            // returns or throws.
            try (DLock lock = DLock.create(key, "completeTaskOuterSet[" + taskId + "]").fastMode()) {
                // Waits up to 60000 ms for the lock; failing to get it in that time also shows the
                // "task locked" tip and returns false.
                boolean lockSuccess = lock.tryLock(60000L);
                if (lockSuccess) {
                    logger.info(String.format("taskApproval_thread, get lock, taskId[%s] ", taskId));
                    return doSubmitData(arg);
                } else {
                    logger.info("find lockinfo and the deal thread exist");
                    getView().showTipNotification(ResManager
                            .loadKDString("当前任务被锁定，可能在处理中，请稍后再试。", "ApprovalPluginNew_61", "bos-wf-formplugin"));
                }
            }
        } else {
            getView().showTipNotification(ResManager
                    .loadKDString("当前任务被锁定，可能在处理中，请稍后再试。", "ApprovalPluginNew_61", "bos-wf-formplugin"));
        }
        return false;
    }

    /**
     * Performs the submission once the lock is held: checks the task is still open, builds the
     * variables, lets custom events add to or cancel them, runs bill validation and saving, then
     * completes the task through the engine. Returns true only when the engine reports success.
     */
    protected Boolean doSubmitData(JSONObject arg) {
        TaskService taskService = super.getTaskService();
        TaskEntity task = (TaskEntity) taskService.getTask(Long.parseLong(getPageCache().get("taskid")));
        // A task that is gone or no longer displayed has already been handled, so only a tip is
        // shown.
        if (task == null || !task.isDisplay()) {
            getView().showTipNotification(ResManager
                    .loadKDString("该任务已被处理。", "ApprovalPluginNew_60", "bos-wf-formplugin"));
            return false;
        }
        // 提交前将签名数据 转为 流存储到变量中
        String signature = SignatureUtils.getSignatureFromModel(getView());
        if (WfUtils.isNotEmpty(signature)) {
            arg.put("signature", signature);
        }
        //提交是否成功 默认不成功
        Boolean isSubmitSuccess = false;
        long cuttentTime = System.currentTimeMillis();
        // A null result means attachments are still uploading; getAttachmentInfos has already told
        // the user.
        Map<String, Object> variables = getSubmitData(arg); //构造流程参数
        if (null == variables) {
            return false;
        }
        logger.info("submitData getSubmitData cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
        cuttentTime = System.currentTimeMillis();
        //是否是PC确认执行的页面
        Boolean isPCShow = true;
        // "isPCShow" arrives as a string in the arguments; when absent the submission counts as
        // from PC.
        if (arg.get("isPCShow") != null) {
            isPCShow = Boolean.valueOf((String) arg.get("isPCShow"));
        }
        String checkedValue = arg.getString("checkedValue");
        if (WfUtils.isNotEmpty(checkedValue)) {
            String[] strArray = checkedValue.split("_and_");
            if (WfUtils.isNotEmptyForArrays(strArray)) {
                // The decision number is the middle part of the composite value; for example
                // "Agree_and_A1_and_approve" gives "A1", and the text "null" gives null.
                String auditNumber = strArray[1].equals("null") ? null : strArray[1];
                DecisionOption decisionOption = getClickDecisionOption(auditNumber);
                if (decisionOption != null) {
                    // 主动执行用户事先注册的自定义事件 1
                    BeforeSubmitCustomEvent extraVariablesResult = getExtraVariablesBeforeSubmit(variables, decisionOption, null);
                    // A listener may cancel; the submission stops only when it also supplies a
                    // message, which is shown as an error.
                    boolean isCancel = extraVariablesResult.isCancel();
                    if(isCancel && WfUtils.isNotEmpty(extraVariablesResult.getVerifyInformation())){
                        getView().showErrorNotification(extraVariablesResult.getVerifyInformation());
                        return isSubmitSuccess;
                    }
                    // The listener's variables replace the ones built so far.
                    variables = extraVariablesResult.getVariables();
                }
            }
        }
        boolean isCanSubmit = true;
        BeforeSubmitCustomEventArgs args = null;
        // The before-submit event runs unless the cache holds "true" for
        // "isSubmitWhenNoNextPerson", the key also used as the id of the confirm dialog in
        // validateSubmitInfo. When it is skipped, args stays null and no confirm tips are asked
        // for.
        String isSubmitWhenNoNextNode = getPageCache().get("isSubmitWhenNoNextPerson");
        if (WfUtils.isEmpty(isSubmitWhenNoNextNode) || !Boolean.parseBoolean(isSubmitWhenNoNextNode)) {
            // 触发自定义事件
            args = fireCustomEvent(variables);
        }
        logger.info("submitData BeforeSubmitCustomEventArgs cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");

        // needCheck is true while no "signSucess" key is cached; only then do cancel, confirm and
        // error checks run.
        if (needCheck()) {//判断是否可以执行审批操作
            if(null != args && args.isCancel()){ // 主动执行用户事先注册的自定义事件，返回值为true时中断提交
                return isSubmitSuccess;
            }
            // Confirm tips are shown only when the listener asked for them.
            boolean isShowConfirmTips = null == args ? false : args.isShowConfirmTips();
            
            cuttentTime = System.currentTimeMillis();
            // An "error" variable shows a tip and blocks; otherwise "confirmTips" may open a
            // confirm dialog and block this run.
            isCanSubmit = validateSubmitInfo(variables, isShowConfirmTips);
            logger.info("submitData validateSubmitInfo cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
        }

        if ((null != variables) && isCanSubmit) {
            String taskid = getPageCache().get("taskid");

            // Listener-supplied next-node info and variables are merged in just before completion.
            setVariablesForCustomEvent(variables, args);

            logger.info("提交参数：taskid:" + taskid);
            logger.info("提交参数：variables:" + variables);
            try {
                boolean isValidateSuccess = true;
                // String-only copy of key values passed to bill validation and saving; the full
                // variables map goes to the engine.
                Map<String, String> variable = new HashMap<String, String>();
                variable.put("auditType", (String) variables.get("auditType"));
                variable.put("auditNumber", (String) variables.get("auditNumber"));
                variable.put("CURNODE", getPageCache().get("CURNODE"));
                cuttentTime = System.currentTimeMillis();
                FlowElement flow = getAuditTaskElements();
                logger.info("submitData getAuditTaskElements cost:" + (System.currentTimeMillis() - cuttentTime)+"ms");

                //调用校验接口
                if (needCheck() && !"terminate".equals(variables.get("auditType"))) {
                    // Validation is skipped for "terminate" decisions and when needCheck is false;
                    // the chosen next persons are passed on when present.
                    cuttentTime = System.currentTimeMillis();
                    String nextdealperson = (String) variables.get("nextnodedealperson");
                    if (WfUtils.isNotEmpty(nextdealperson)) {
                        variable.put("nextnodedealperson", nextdealperson);
                    }
                    variable.put("taskid", taskid);

                    // A failed validation leaves isValidateSuccess false and the method falls
                    // through to return false.
                    isValidateSuccess = validateBillInfo(taskid, variable, flow);
                    logger.info("submitData validateBillInfo cost:" + (System.currentTimeMillis() - cuttentTime)+"ms");
                }
                if (isValidateSuccess) {//是否执行校验成功
                    if (isPCShow) {
                        // On PC, when the task control requires adding a signature, the sign
                        // operation is started; if ApprovalPluginUtil reports it started, this run
                        // returns false without completing the task.
                        if (SignServiceUtil.isControlSetting(getPageCache().get("taskcontrol"), "dataSignedAdd") && needCheck()) {
                            SignOperateCallback signOperate = new SignOperateCallback(this.getView(), this, null,
                                    ClientCallback.SignClientType.Secondry, "signForApproval");//签章后回调方法
                            boolean signOperateSucess = ApprovalPluginUtil.isSignOperateSucess(this.getView(), getPageCache().get("entitynumber"), getPageCache().get("billPageId"), signOperate);//触发签章
                            if (signOperateSucess) {
                                return false;
                            }
                        }
                    }
                    boolean isSaveBillSuccess = true;
                    // The bill is saved only for an approve decision; other decisions complete the
                    // task without saving.
                    if ("approve".equals(variables.get("auditType"))) {//同意
                        cuttentTime = System.currentTimeMillis();
                        isSaveBillSuccess = saveBillInfo(variable, flow);
                        logger.info("submitData saveBillInfo cost:" + (System.currentTimeMillis() - cuttentTime)+"ms");
                    }
                    if (isSaveBillSuccess) {
                        if (isPCShow) {
                            // 签章保存与操作日志
                            ApprovalPluginUtil.saveSignOperate(this.getView(), getPageCache().get("entitynumber"));
                        }
                        cuttentTime = System.currentTimeMillis();
                        // The terminal way tells the engine whether the task was handled on web or
                        // mobile.
                        variables.put("terminal", getTerminalWay());

                        // The engine returns JSON with "success" and, on failure, "message"; an
                        // empty reply leaves the result false.
                        String jsonString = taskService.updateBillAndComplete(Long.valueOf(taskid), null, variables);
                        logger.info("submitData updateBillAndComplete cost:" + (System.currentTimeMillis() - cuttentTime)+"ms");
                        if (WfUtils.isNotEmpty(jsonString)) {
                            JSONObject jsonObject = JSON.parseObject(jsonString);
                            isSubmitSuccess = jsonObject.getBoolean("success");
                            if (WfUtils.isNotEmptyString(isValidateSuccess) && !isSubmitSuccess) {//流程执行失败
                                getView().showTipNotification((String) jsonObject.getString("message"));
                                return isSubmitSuccess;
                            }
                        }
                        return isSubmitSuccess;
                    }
                }
            } catch (Exception e) {
                // Any exception from validation, saving or completion is shown through
                // dealWithException and the result stays false.
                dealWithException(e, null);
            }
        }
        return isSubmitSuccess;
    }
    
    /**
     * Merges what the before-submit listeners supplied into the submit variables. When the event
     * was skipped, args is null and nothing changes.
     */
    private void setVariablesForCustomEvent(Map<String, Object> variables, BeforeSubmitCustomEventArgs args) {
        // 主动执行用户事先注册的自定义事件完成后，需获取信息，设置表单提交的变量 2
        if (null == args) return;
        // Null values are filtered out first; what remains is sent as JSON under "dynNodeInfo".
        Map<String, Object> dynNodeInfo = args.getDynNodeInfo();
        // 处理人信息要过滤null值
        WfUtils.mapFilter(dynNodeInfo);
        if (WfUtils.isNotEmptyForMap(dynNodeInfo)) {
            variables.put("dynNodeInfo", SerializationUtils.toJsonString(dynNodeInfo));
        }
        // 获取自定义事件中设置的变量，进行合并
        Map<String, Object> customVariables = args.getCustomVariables();
        // 设置的变量要过滤null值
        WfUtils.mapFilter(customVariables);
        // Custom variables are added last, so a listener value replaces any variable with the same
        // key.
        if (WfUtils.isNotEmptyForMap(customVariables)) {//合并用户自定义参数
            variables.putAll(customVariables);
        }
    }

    /**
     * Chooses the terminal kind from the concrete page plugin: the three PC page plugins give
     * "web", the listed mobile page plugins give "mobile", and any other subclass gives null. The
     * chosen kind then goes through ApprovalPluginUtil.getTerminalWay with the view.
     */
    public String getTerminalWay() {
        if (this instanceof ApprovalPageAuditCommentPlugin ||
                this instanceof ApprovalPagePluginNew ||
                this instanceof ApprovalPageRejectPlugin) {
            return getTerminalWay("web");
        }
        if (this instanceof ApprovalBillMobPlugin ||
                this instanceof ApprovalOpinionDetailMobPlugin ||
                this instanceof ApprovalPageMobilePluginNew ||
                this instanceof ApprovalPageMobPlugin ||
                this instanceof ApprovalProgressPageMobilePluginNew ||
                this instanceof FeedbackMobilePlugin) {
            return getTerminalWay("mobile");
        }
        return null;
    }

    public String getTerminalWay(String terminal) {
        return ApprovalPluginUtil.getTerminalWay(getView(), terminal);
    }

    /**
     * 执行表单中用户自定义事件
     */
    private BeforeSubmitCustomEventArgs fireCustomEvent(Map<String, Object> variables) {
        // Builds the next-node list for the before-submit event from the cached next-node data of
        // the chosen decision, then fires the event and returns its arguments so the caller can
        // read cancel, confirm and merge results.
        List<NextUserTaskNode> nextUserTaskNodes = new ArrayList<>();
        if (WfUtils.isNotEmptyForMap(variables)) {
            // Reads the JSON cached by getNextUserTaskNode, for example under "A1pcMode" for
            // decision number "A1".
            String nextNodeInfo = getPageCache().get(variables.get("auditNumber") + "pcMode");
            if (WfUtils.isNotEmpty(nextNodeInfo)) {
                // Only list entries that are maps become NextUserTaskNode objects; other shapes
                // are ignored, giving an empty list.
                Map nextNodeInfoMap = SerializationUtils.fromJsonString(nextNodeInfo, Map.class);
                if (WfUtils.isNotEmptyForMap(nextNodeInfoMap)) {
                    Object dataItemsObj = nextNodeInfoMap.get("dataItems");
                    if (dataItemsObj instanceof List) {
                        NextUserTaskNode userTaskNode = null;
                        List dataItems = (List) dataItemsObj;
                        Map itemMap = null;
                        for (Object item : dataItems) {
                            if (item instanceof Map) {
                                itemMap = (Map) item;
                                if (null != itemMap) {
                                    userTaskNode = new NextUserTaskNode();
                                    userTaskNode.setNodeValue((String) itemMap.get("nextNodeValue"));
                                    userTaskNode.setNodeText((String) itemMap.get("nextNodeText"));
                                    userTaskNode.setNodeType((String) itemMap.get("nextNodeType"));
                                    // The person value is the id list with a trailing "、" after
                                    // each id, for example "101、102、", without the node suffix.
                                    userTaskNode.setPersonValue((String) itemMap.get("nextDealPersonValueSb"));
                                    userTaskNode.setPersonName((String) itemMap.get("nextDealPersonText"));
                                    userTaskNode.setPersonAvatar((String) itemMap.get("avatar"));
                                    userTaskNode.setEndEvent((Boolean) itemMap.get("isEndEvent"));
                                    nextUserTaskNodes.add(userTaskNode);
                                }
                            }
                        }
                    }
                }
            }
        }
        // 构造使用的cacheKey
        String pagecacheKeyForSubmit = "pagecacheKeyForSubmit";
        // The same string is used as the event key and the event name.
        BeforeSubmitCustomEventArgs args = new BeforeSubmitCustomEventArgs(getView(),
                pagecacheKeyForSubmit, pagecacheKeyForSubmit, null, nextUserTaskNodes, getPageCache().get("bizIdentifyKey"), variables);
        FormViewPluginProxy proxy = (FormViewPluginProxy) getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
        return args;
    }


	/**
	 * Resolves the mobile toolbar name (a "mToolBarButtonsName" parameter overrides the given
	 * default), fires the button-setting event under that name, caches the button keys under
	 * cacheKey, then adds the buttons the event produced.
	 */
	protected void addDynamicApprovalButtonForMob(String scene, List<ApprovalButtonSetting> settingList,
			String btnkeys, String mToolbarName, String cacheKey) {
		mToolbarName = getMToolbarName(this.getView(), mToolbarName);
		ApprovalButtonSettingCustomEvent settingCustomEvent = fireCustomEventForAppBtnSetting(mToolbarName, settingList,
				scene);
		this.getPageCache().put(cacheKey, btnkeys);
		ApprovalButtonSettingUtil.addDynamicApprovalButtonSettingForMob(settingCustomEvent
				, mToolbarName, this.getView());
	}

	protected ApprovalButtonSettingCustomEvent fireCustomEventForAppBtnSetting(String settingListKey,
																			   List<ApprovalButtonSetting> settingList, String scene) {
		// The event receives a one-entry map from the toolbar name to the settings list.
		Map<String, List<ApprovalButtonSetting>> settingMap = new HashMap<String, List<ApprovalButtonSetting>>(1);
		settingMap.put(settingListKey, settingList);
		return ApprovalButtonSettingUtil.fireCustomEvent(scene, settingMap, this.getView());
	}

	/**
	 * Turns the submit variables into a go/no-go answer: an "error" entry shows a 5-second tip and
	 * blocks, and otherwise, when confirm tips were requested and "confirmTips" is present, a
	 * Yes/No confirm opens and blocks this run.
	 */
	private boolean validateSubmitInfo(Map<String, Object> variables, boolean isShowConfirmTips) {
		boolean canSubmit = true;
		if (null != variables) {
			Object errorInfo = variables.get("error");
			if (null != errorInfo) {
				this.getView().showTipNotification((String) errorInfo, 5000);
				canSubmit = false;
			} else if (isShowConfirmTips) {
				Object confirmTips = variables.get("confirmTips");
				if (null != confirmTips) {
					this.getView().showConfirm(confirmTips.toString(), MessageBoxOptions.YesNo,
							new ConfirmCallBackListener("isSubmitWhenNoNextPerson"));
					canSubmit = false;
				}
			}
		}
		return canSubmit;
	}

	/**
	 * Shows an initialization failure with the "page initialization failed" text appended.
	 */
	protected void dealWithExceptionForInitial(Exception e) {
		dealWithException(e, ResManager.loadKDString(" 页面初始化失败。", "ApprovalPluginNew_16", "bos-wf-formplugin"));
	}

	/**
	 * Logs the stack trace and picks the message style by exception type, with otherInfo appended
	 * when non-empty.
	 */
	protected void dealWithException(Exception e, String otherInfo) {
		logger.info(WfUtils.getExceptionStacktrace(e));
		// A missing object means the task was already handled, so the "cannot submit again" text
		// is shown.
		if (e instanceof WFObjectNotFoundException) {
			String approvalPluginNew_2 = ResManager.loadKDString("任务已处理，无法再次提交。%s", "ApprovalPluginNew_2",
					"bos-wf-formplugin", new Object[0]);
			String format = String.format(approvalPluginNew_2, WfUtils.isNotEmpty(otherInfo) ? otherInfo : "");
			this.getView().showErrorNotification(format);
		} else if (e instanceof WFBizOperationException) {
			String tips = e.getMessage() + (WfUtils.isNotEmpty(otherInfo) ? otherInfo : "");
			Object[] args = ((WFBizOperationException) e).getArgs();
			boolean isRedError = false;
			// A business operation error is shown as an error only when its second argument is
			// ErrorLevel.FatalError; for example args {name, ErrorLevel.Warning} gives a tip
			// instead.
			if (null != args && args.length > 1 && (args[1] instanceof ErrorLevel)) {
				isRedError = (ErrorLevel.FatalError == (ErrorLevel) args[1]);
			}
			if (isRedError) {
				this.getView().showErrorNotification(tips);
			} else {
				this.getView().showTipNotification(tips);
			}
		} else if (e instanceof WFBizException || e instanceof WFEngineException || e instanceof KDBizException) {
			this.getView().showErrorNotification(e.getMessage() + (WfUtils.isNotEmpty(otherInfo) ? otherInfo : ""));
		} else {
			this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
					ResManager.loadKDString("系统异常。", "ApprovalPluginNew_25", "bos-wf-formplugin", new Object[0]));
		}
	}

	/**
	 * Runs the validation operation the node's bill setting assigns to the chosen audit type,
	 * after checking the task is not suspended or inactive. Returns true when there is nothing to
	 * validate.
	 */
	private boolean validateBillInfo(String taskId, Map<String, String> variable, FlowElement flow) {
		Boolean isSaveBillSuccess = Boolean.TRUE;
		String realFormkey = (String) this.getPageCache().get("realFormKey");
		String auditType = variable.get("auditType");
		String validateOp = null;
		try {
			String suspensionState = (String) this.getPageCache().get("SUSPENSIONSTATE");
			String activeState = (String) this.getPageCache().get("ACTIVESTATE");
			String billno = (String) this.getPageCache().get("BILLNO");
			// Uses the state strings cached by setPageCacheForTaskInfo; a suspended or inactive
			// task is reported by TaskHelper before any operation runs.
			TaskHelper.validateTaskStatus(billno, suspensionState, activeState);
			// The node's class name must equal AuditTask or YunzhijiaTask exactly; other classes
			// skip validation.
			if (null != flow && (flow.getClass().getTypeName().equalsIgnoreCase(AuditTask.class.getTypeName())
					|| flow.getClass().getTypeName().equalsIgnoreCase(YunzhijiaTask.class.getTypeName()))) {
				BillSetting billSetting = ((AuditTask) flow).getBillSetting();
				if (null != billSetting) {
					// The operation to run depends on the audit type; an empty result means no
					// validation.
					validateOp = TaskBehaviorUtil.getValidateByAuditTypeForBillSetting(billSetting, auditType);
					if (WfUtils.isNotEmpty(validateOp)) {
						String entityNumber = ((String) this.getPageCache().get("entitynumber"));
						String businessKey = (String) this.getPageCache().get("businesskey");
						// A form key without "billSummary" and without a trailing "$" is an
						// ordinary bill page, validated through the bill page or an external
						// interface.
						if (WfUtils.isNotEmpty(realFormkey) && !realFormkey.contains("billSummary")
								&& !realFormkey.endsWith("$")) {
							isSaveBillSuccess = invokeValidate(entityNumber, businessKey,
									(String) this.getPageCache().get("billPageId"), validateOp, variable);
						} else if (WfUtils.isNotEmpty(realFormkey) && realFormkey.endsWith("$")) {
							isSaveBillSuccess = invoteBillOperateForBillSummary(validateOp, realFormkey, false, taskId,
									variable);
						} else if (ExternalInterfaceUtil.isValidValue(validateOp)) {
							DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
							return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, validateOp);
						} else {
							// The last case runs the operation through the runtime service with
							// "ignoreIdempotent" set, and shows the operation result when it
							// fails.
							variable.put("ignoreIdempotent", String.valueOf(true));
							OperationResult ret = getRuntimeService().invokeBusinessOperation(Long.valueOf(taskId),
									validateOp, variable);
							if (!ret.isSuccess()) {
								this.getView().showOperationResult(ret);
							}
							return ret.isSuccess();
						}
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return isSaveBillSuccess.booleanValue();
	}

	/**
	 * Runs an external-interface validation against the loaded bill when the value names one;
	 * otherwise runs the operation on the open bill page.
	 */
	private boolean invokeValidate(String entityNumber, String businessKey, String billPageId, String extItfValue,
			Map<String, String> variable) {
		if (ExternalInterfaceUtil.isValidValue(extItfValue)) {
			DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
			return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, extItfValue);
		}

		return doBillOperation(billPageId, extItfValue, variable).booleanValue();
	}

	/**
	 * Saves changes made on the bill when the node's bill setting says fields were modified and
	 * names a save operation. Returns true when there is nothing to save.
	 */
	private boolean saveBillInfo(Map<String, String> variable, FlowElement flow) {
		Boolean isSaveBillSuccess = Boolean.TRUE;
		String realFormkey = (String) this.getPageCache().get("realFormKey");
		try {
			if (null != flow && WfUtils.isNotEmpty(realFormkey)) {
				BillSetting billSetting = ((UserTask) flow).getBillSetting();
				if (null != billSetting && billSetting.isFieldModified()
						&& WfUtils.isNotEmpty(billSetting.getOperationWhenSave())) {
					// Ordinary bill pages run the save operation on the open page and, on success,
					// write an operation log with node, bill, task and operation details.
					if (!realFormkey.contains("billSummary") && !realFormkey.endsWith("$")) {
						String operation = billSetting.getOperationWhenSave();
						isSaveBillSuccess = doBillOperation((String) this.getPageCache().get("billPageId"), operation,
								variable);
						if (isSaveBillSuccess.booleanValue()) {
							// These values come from the variables passed in; the map built in
							// doSubmitData does not set nodeId, so it logs as null.
							String nodeId = variable.get("nodeId");
							String entitynumber = variable.get("entitynumber");
							String CURNODE = variable.get("CURNODE");
							String businesskey = variable.get("businesskey");
							String taskid = variable.get("taskid");
							String result = "CURNODE:" + CURNODE + ",businesskey:" + businesskey + ",nodeId: " + nodeId
									+ ",entitynumber:" + entitynumber + ",taskid:" + taskid + ",operation：" + operation;
							WfUtils.addOpLog(realFormkey, "saveBill",
									new MultiLangEnumBridge("保存单据信息", "ApprovalPluginNew_32", "bos-wf-formplugin"),
									null, new Object[] { result });
						}
					} else if (realFormkey.endsWith("$")) {
						String operation = billSetting.getOperationWhenSave();
						isSaveBillSuccess = invoteBillOperateForBillSummary(operation, realFormkey, true,
								(String) variable.get("taskid"), variable);
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return isSaveBillSuccess.booleanValue();
	}

	/**
	 * Runs a validate or save operation for a bill shown through a bill summary. The summary
	 * number is the form key without its last character, for example "sum01$" gives "sum01", and
	 * its configuration supplies the bill entity through "billtype_id".
	 */
	private Boolean invoteBillOperateForBillSummary(String operation, String realFormkey, boolean isSaveBill,
													String taskId, Map<String, String> variable) {
		String billSummaryNumber = realFormkey.substring(0, realFormkey.length() - 1);
		String businesskey = (String) this.getPageCache().get("businesskey");
		QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
		DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg",
				"defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,entryentity.isheadfield,entryentity.isdefaultshow,entryentity.entrylocation,entryentity.entrylocationid,entryentity.entrylocationname,entryentity.editable,entryentity.fieldpercent,entryentity.fontcolor,entryentity.fontsize",
				new QFilter[] { qfilter });
		String entityNumber = mobileConfig.getString("billtype_id");
		// Whether the summary allows editing decides the path: a read-only summary has nothing to
		// save, so a save returns true at once.
		boolean setEditable = WFBillSummaryUtil.editable(mobileConfig);
		if (!setEditable && isSaveBill) {
			return Boolean.TRUE;
		}
		// Validation of a read-only summary runs against the stored bill, through an external
		// interface or the runtime service; a failed runtime operation throws KDBizException with
		// its message.
		if (!setEditable && !isSaveBill) {
			if (ExternalInterfaceUtil.isValidValue(operation)) {
				DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businesskey, entityNumber);
				return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, operation);
			}
			variable.put("ignoreIdempotent", String.valueOf(true));
			OperationResult ret = getRuntimeService().invokeBusinessOperation(Long.valueOf(taskId), operation, variable);
			if (!ret.isSuccess()) {
				throw new KDBizException(ret.getMessage());
			}
			return Boolean.TRUE;
		}

		// An editable summary needs the edited bill JSON in the "dynamicObjectInfo" parameter,
		// written by initBillSummaryBillInfo; without it nothing runs and true is returned.
		String dynamicObjectInfo = (String) getView().getFormShowParameter().getCustomParam("dynamicObjectInfo");
		if (WfUtils.isNotEmpty(dynamicObjectInfo)) {
			DynamicObject editBillInfo = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo,
					entityNumber);

			// The stored bill is merged with the edited copy according to the summary
			// configuration before the operation runs on it.
			DynamicObject billInfo = ApprovalPluginUtil.initBillInfo(businesskey, entityNumber, editBillInfo,
					mobileConfig);
			if (ExternalInterfaceUtil.isValidValue(operation)) {
				return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, operation);
			}
			// The operation runs with right checks passed, non-strict mode and the standard sign
			// and verify steps switched off; a failure throws KDBizException.
			OperateOption options = OperateOption.create();
			options.setVariableValue("ishasright", String.valueOf(true));
			options.setVariableValue("isStrict",String.valueOf(false));
			options.setVariableValue("cancle_standard_caSign",String.valueOf(true));
			options.setVariableValue("cancle_standard_caVerify",String.valueOf(true));
			OperationResult ret = OperationServiceHelper.executeOperate(operation, entityNumber,
					new DynamicObject[] { billInfo }, options);
			if (!ret.isSuccess()) {
				throw new KDBizException(ret.getMessage());
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Copies the values edited on an editable bill summary page onto the stored bill and puts the
	 * result as JSON under "dynamicObjectInfo" in customParam, the parameter
	 * invoteBillOperateForBillSummary reads. Read-only summaries and non-summary form keys change
	 * nothing.
	 */
	protected void initBillSummaryBillInfo(Map<String, Object> customParam) {
		String realFormKey = (String) this.getPageCache().get("realFormKey");
		if (WfUtils.isNotEmpty(realFormKey) && realFormKey.endsWith("$")) {
			String billSummaryNumber = realFormKey.substring(0, realFormKey.length() - 1);
			String businesskey = (String) this.getPageCache().get("businesskey");
			QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
			DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg",
					"defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,entryentity.isheadfield,entryentity.isdefaultshow,entryentity.entrylocation,entryentity.entrylocationid,entryentity.entrylocationname,entryentity.editable,entryentity.fieldpercent,entryentity.fontcolor,entryentity.fontsize",
					new QFilter[] { qfilter });
			boolean setEditable = WFBillSummaryUtil.editable(mobileConfig);
			if (!setEditable) {
				return;
			}
			String billType = mobileConfig.getString("billtype_id");
			DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businesskey, billType);

			MetadataReader reader = new MetadataReader();
			String fid = reader.loadIdByNumber(billType, MetaCategory.Entity);
			EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(fid, MetaCategory.Entity);
			Map<String, EntityItem<?>> mapItems = WFBillSummaryUtil.getItems(entityMetadata);
			// The summary page id was cached under "pageid" by showBillPageForSummary; its model
			// and page cache supply the edited values.
			String pageId = this.getPageCache().get("pageid");
			IFormView view = this.getView().getView(pageId);
			PageCache pageCache = (PageCache) view.getService(IPageCache.class);
			// The summary page keeps its own copy of the bill JSON; it is needed when an entry has
			// several rows.
			String dynamicObjectInfo = pageCache.get("dynamicObjectInfo");
			DynamicObject editBillInfo = null;
			if (dynamicObjectInfo != null) {
				editBillInfo = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo, billType);
			}
			DynamicObjectCollection entries = mobileConfig.getDynamicObjectCollection("entryentity");
			for (DynamicObject object : entries) {
				// Only fields marked editable in the summary configuration are copied.
				boolean editable = object.getBoolean("editable");
				if (editable) {
					try {
						String fieldkey = object.getString("fieldkey");
						EntityItem<?> entity = (EntityItem<?>) mapItems.get(fieldkey);
						// A field not marked as a header field lives in an entry named by
						// "entrylocation".
						if (object.get("isheadfield") == null || !object.getBoolean("isheadfield")) {
							String entryKey = object.getString("entrylocation");
							DynamicObjectCollection datas = billInfo.getDynamicObjectCollection(entryKey);
							// With exactly one row, the value is read from the summary page's
							// model, as a header field would be.
							if (datas.size() == 1) {
								// Date and time range fields are stored as a start and an end key;
								// both are copied, and only when both keys are known.
								if (!(entity instanceof DateRangeField) && !(entity instanceof TimeRangeField)) {
									((DynamicObject) datas.get(0)).set(fieldkey, view.getModel().getValue(fieldkey));
								} else {
									try {
										Pair<String, String> startAndEndKey = WFBillSummaryUtil
												.getStartAndEndKey(entity);
										if (StringUtils.isNotBlank((CharSequence) startAndEndKey.getKey())
												&& StringUtils.isNotBlank((CharSequence) startAndEndKey.getValue())) {
											((DynamicObject) datas.get(0)).set((String) startAndEndKey.getKey(),
													view.getModel().getValue((String) startAndEndKey.getKey()));
											((DynamicObject) datas.get(0)).set((String) startAndEndKey.getValue(),
													view.getModel().getValue((String) startAndEndKey.getValue()));
										}
									} catch (Exception e) {
										logger.error("单据摘要处理时间/日期范围字段发生异常， e = ", e);
									}
								}
							} else if (datas.size() >= 2 && editBillInfo != null) {
								for (int i = 0; i < datas.size(); i++) {
									if (!(entity instanceof DateRangeField) && !(entity instanceof TimeRangeField)) {
										((DynamicObject) datas.get(i)).set(fieldkey,
												((DynamicObject) editBillInfo.getDynamicObjectCollection(entryKey)
														.get(i)).get(fieldkey));
									} else {
										try {
											Pair<String, String> startAndEndKey = WFBillSummaryUtil
													.getStartAndEndKey(entity);
											if (StringUtils.isNotBlank((CharSequence) startAndEndKey.getKey())
													&& StringUtils
															.isNotBlank((CharSequence) startAndEndKey.getValue())) {
												((DynamicObject) datas.get(i)).set((String) startAndEndKey.getKey(),
														((DynamicObject) editBillInfo.getDynamicObjectCollection(entryKey)
																.get(i)).get((String) startAndEndKey.getKey()));
												((DynamicObject) datas.get(i)).set((String) startAndEndKey.getValue(),
														((DynamicObject) editBillInfo.getDynamicObjectCollection(entryKey)
																.get(i)).get((String) startAndEndKey.getValue()));
											}
										} catch (Exception e) {
											logger.error("单据摘要处理时间/日期范围字段发生异常， e = ", e);
										}
									}
								}
							}

						} else {
							// A header field is copied from the summary model onto the bill
							// itself, again as start and end keys for range fields.
							if ((entity instanceof DateRangeField) || (entity instanceof TimeRangeField)) {

								Pair<String, String> startAndEndKey = WFBillSummaryUtil.getStartAndEndKey(entity);
								if (StringUtils.isNotBlank((CharSequence) startAndEndKey.getKey())
										&& StringUtils.isNotBlank((CharSequence) startAndEndKey.getValue())) {
									billInfo.set((String) startAndEndKey.getKey(),
											view.getModel().getValue((String) startAndEndKey.getKey()));
									billInfo.set((String) startAndEndKey.getValue(),
											view.getModel().getValue((String) startAndEndKey.getValue()));
								}
							} else {
								billInfo.set(fieldkey, view.getModel().getValue(fieldkey));
							}
						}
					} catch (Exception e) {
						// A failure on one field is logged and the remaining fields are still
						// copied.
						logger.info(e.getMessage());
					}
				}
			}
			customParam.put("dynamicObjectInfo", DynamicObjectJsonSerializer.convertDynamicObjectToJson(billInfo));
		}
	}

	/**
	 * Runs a named operation on the open bill page and interprets its result. On a mobile form
	 * model, marked by the "&mfm" key suffix, it returns true without running anything.
	 */
	private Boolean doBillOperation(String billPageId, String operation, Map<String, String> variable) {
		try {

			if (isMobileFormModel()) {
				return Boolean.TRUE;
			}
			// Runs outside the auto-run scene, so data permission checks are skipped and any
			// cached warning confirmation for this operation is reused.
			Object result = invokeBillOperation(billPageId, operation, variable, false);
			WfUtils.addOpLog("wf_task", "executeBusinessLogic",
					new MultiLangEnumBridge("执行业务操作", "ApprovalPluginNew_17", "bos-wf-formplugin"),
					null, new Object[] { operation });
			// The operation is logged first; ApprovalPluginUtil then turns the raw result into
			// true or false and shows errors on the view.
			return getResultForBillOperation(result, operation);
		} catch (Exception throwable) {
			throw throwable;
		}
	}

    /**
     * Calls the form service of the bill page's application to run an operation on that page,
     * adding the workflow variables the operation needs. A null or empty variable map is replaced
     * by a new one, so callers may pass null.
     */
    private Object invokeBillOperation(String billPageId, String operation, Map<String, String> variable, boolean AutoRunScene) {

        // The application is resolved from the bill page id, so the operation runs in the service
        // that owns that page.
        String appId = this.getView().getServiceAppId(billPageId);

        logger.info("ApprovalPluginNew invokeBillOperation :   " + operation + "_" + appId);

        if (WfUtils.isEmptyForMap(variable)) {
            variable = new HashMap<String, String>();
        }
        // Entity, bill key and client flag come from the page cache, overriding any values the
        // caller put under the same keys.
        variable.put("entitynumber", this.getPageCache().get("entitynumber"));
        variable.put("businesskey", this.getPageCache().get("businesskey"));
        variable.put("isPCShow", this.getPageCache().get("isPCShow"));
        // 工作流执行非分配,跳过参与人校验,强制提交
        variable.put("ignoreAssignPerson", "true");
        // 工作流
        variable.put("WF", "TRUE");
        // 需要工作流生成审批日志
        variable.put("needlog", String.valueOf(true));
        // Right checks are passed and the standard sign and verify steps are switched off for
        // operations started here.
        variable.put("ishasright", String.valueOf(Boolean.TRUE));

        // 国密参数赋默认值
        variable.put("cancle_standard_caSign", String.valueOf(true));
        variable.put("cancle_standard_caVerify", String.valueOf(true));
        // "ignorewarn" is cleared first, so only a confirmation cached for this exact operation
        // can skip the bill's warnings.
        variable.remove("ignorewarn");

        // Outside the auto-run scene (used by extend buttons) data permission checks are skipped.
        if (!AutoRunScene) {
            variable.put("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
            // 选择参与人时从后台缓存拿取上次单据校验的confirmCallBackId，传递至formService接口，二次提交时单据不再校验
            String ignorewarnStr = getPageCache().get("confirmCallBackIdForValidator" + operation);
            // For example a cached "confirmCallBackIdForValidatorsubmit" value lets a second
            // "submit" pass the warnings the user already confirmed.
            if (null != ignorewarnStr) {
                variable.put("ignorewarn", ignorewarnStr);
            }
        }

        // The call goes through DispatchServiceHelper to FormService.invokeOperationFromService
        // with the page id, operation and variables.
        Object result = DispatchServiceHelper.invokeBOSService(appId, FormService.class.getSimpleName(), "invokeOperationFromService", new Object[]{billPageId, operation, variable});
        return result;
    }

    /**
     * Delegates to ApprovalPluginUtil with this plugin's class name, which reports failures on the
     * view and returns whether the operation succeeded.
     */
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
        // Forwards the client actions a bill operation returned to the bill page. A null or
        // non-map result, or an empty "actionResult" list, sends nothing.
        logger.info("ApprovalPluginNew actionResult :   " + SerializationUtils.toJsonString(result));
        if (null == result) {
            return;
        }
        if (!(result instanceof Map)) {
            logger.info("the return value of [ApprovalPluginNew bill operation] is illegal.");
            return;
        }
        try {
            Map<String, Object> map = (Map) result;
            List<Object> actionResult = (List<Object>) map.get("actionResult");
            // The actions go to the client as a "sendDynamicFormAction" carrying the bill page id
            // and the action list.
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
        // Turns the page's submit arguments into engine variables: decision, opinion, signature,
        // chosen next persons, reject target, attachments and sensitive field data. Validation
        // failures are returned as an "error" entry instead of thrown, "confirmTips" asks the user
        // to confirm, and null means attachments are still uploading.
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

        // The checked value must split into at least three parts: the audit type is at index 2 and
        // the text "null" becomes null.
        String auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2]; // 操作类型
        Object denyConfirm = arg.get("denyConfirm");

        // “审批意见”是否必录验证
        Object mustInputObj = arg.get("mustInputForApprovalMsg");
        // "mustInputForApprovalMsg" must be a Boolean in the arguments; when true, a missing or
        // empty opinion returns the "fill in the opinion" error.
        if (((Boolean) mustInputObj) && (null == auditMessage || (null != auditMessage && WfUtils.isEmpty(auditMessage.getLocaleValue())))) {
            variables.put("error", ResManager.loadKDString("请按要求填写“审批意见”。", "ApprovalPluginNew_19", "bos-wf-formplugin", new Object[0]));
            return variables;
        }

        /** 电子签章相关处理 */
        // 获取签章数据
        String auditSignature = arg.getString("signature");
        // 进行强制签章检查
        String s = SignatureUtils.checkForceSignature(this.getPageCache(), auditSignature);
        // A forced-signature check that fails returns its message as the error.
        if (WfUtils.isNotEmptyString(s)) {
            variables.put("error", s);
            return variables;
        }

        if (null == auditMessage.getLocaleValue_zh_CN()) {
            auditMessage.setLocaleValue_zh_CN("");
        }
        // Keeps manually chosen persons per node id, in insertion order, for the
        // assign-participant variable.
        Map<String, List<String>> nodeInfo = new LinkedHashMap<String, List<String>>(); // 手动选择的参与人信息
        Boolean isPCShow = true;
        if (null != arg.get("isPCShow")) {
            isPCShow = Boolean.valueOf((String) arg.get("isPCShow"));
        }
        // The decision number is index 1 of the checked value, for example "A1" from
        // "Agree_and_A1_and_approve".
        String auditNumber = checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
        // 获取下一节点的候选及执行人
        List<Map<String, Object>> dataItems = new ArrayList<>();
        long cuttentTime = System.currentTimeMillis();
        // Terminate decisions skip next-person handling entirely.
        if (!"terminate".equals(auditType)) {
            String argForDataItems = arg.getString("dataItems"); // 后端传过来的下节点参与人数据
            // A missing list, or the texts "[]" or "{}", counts as empty; then the PC or mobile
            // page plugin rebuilds the items itself.
            if (argForDataItems == null || "[]".equals(argForDataItems) || "{}".equals(argForDataItems)) {
                //pc端和移动端的动态选参与人校验分离
                if (this instanceof ApprovalPagePluginNew) {
                    dataItems = ((ApprovalPagePluginNew) this).buildDateItem();
                } else if (this instanceof ApprovalDealPageMobilePluginNew) {
                    dataItems = ((ApprovalDealPageMobilePluginNew) this).buildDateItem();
                }
            }

            // The rebuilt items win; otherwise the JSON list from the arguments is parsed.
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
                    // Each item is one next node. For example "101、102、_and_node2_and_false" gives
                    // ids "101、102、", user ids "101,102" and node id "node2".
                    for (Map<String, Object> data : dataItems) {
                        isPersonNotExist = true;
                        // isPersonNotExist resets per node and turns false only once persons are
                        // found.
                        if (!WfUtils.isEmptyString(data.get("nextDealPersonValue"))) {
                            /** 正常情况下的手动选人操作 */
                            nextDealPerson = data.get("nextDealPersonValue").toString();
                            logger.info("nextDealPerson:" + nextDealPerson);
                            nextDealPersons = nextDealPerson.split("、");
                            personNum = nextDealPersons.length;
                            if (0 != personNum) { // 下一节点处理人存在

                                // The part before the first separator holds the chosen ids, each
                                // followed by "、".
                                nextDealPersonNumber = nextDealPerson.split("_and_")[0];// 手动选人
                                //校验参与人是否为空
                                Boolean isEmptyParticipant = (Boolean) data.get("isemptyparticipant");
                                // A node whose strategy forbids empty participants and has no ids
                                // is added to the empty-node list, separated by "、", and skipped.
                                if (isEmptyParticipant && (nextDealPersonNumber.length() == 0)) {
                                    String nextNodeName = (String) data.get("nextNodeText");
                                    if (nextNodeName != null && checkParticipantEmpty.length() > 0) {
                                        checkParticipantEmpty.append('、');
                                        checkParticipantEmpty.append(nextNodeName);
                                    } else if (nextNodeName != null) {

                                        checkParticipantEmpty.append(nextNodeName);
                                    }
                                    continue;
                                }

                                // With ids present, the trailing "、" is cut and the rest turned
                                // into a comma list.
                                if (0 < nextDealPersonNumber.length()) { // 下一节点处理人存在
                                    isPersonNotExist = false;
                                    dynParticipantMap = new HashMap<String, String>();
                                    userIds = nextDealPersonNumber.substring(0, (nextDealPersonNumber.length() - 1)).replaceAll("、", ","); // 手动选人

                                    String[] userArray = userIds.split(",");
                                    Boolean isSinglePersonAssign = (Boolean) data.get("issinglepersonassign");
                                    // A single-person node with more than one id is added to the
                                    // single-person list and skipped.
                                    if (isSinglePersonAssign && (userArray.length > 1)) {
                                        String nextNodeName = (String) data.get("nextNodeText");
                                        if (nextNodeName != null && checkParticipantSingle.length() > 0) {
                                            checkParticipantSingle.append('、');
                                            checkParticipantSingle.append(nextNodeName);
                                        } else if (nextNodeName != null) {

                                            checkParticipantSingle.append(nextNodeName);
                                        }
                                        continue;
                                    }

                                    // The node id is index 1 of the value; the ids are kept per
                                    // node and also recorded for dynamic adding of participants.
                                    nodeId = nextDealPerson.split("_and_")[1];
                                    nodeInfo.put(nodeId, Arrays.asList(userArray));
                                    //动态加签信息
                                    dynParticipantMap.put("nodeId", nodeId);
                                    dynParticipantMap.put("userIds", userIds);
                                    nextNodeDealPersonList.add(dynParticipantMap);
                                }
                            }
                        }
                        // A node without persons is checked only when no "denyConfirm" argument is
                        // present and only for audit-type nodes.
                        if (isPersonNotExist && denyConfirm == null) { // 没有输入参与人信息
                            nextNodeType = (String) data.get("nextNodeType");
                            if (WfUtils.isAuditTypeNode(nextNodeType)) {  // 人工审批节点
                                String way = getPageCache().get("allowNextPersonWayAssign");
                                // When the node does not allow empty participants and the cached
                                // way is "empty", the submission stops with an error naming that
                                // node.
                                if (!allowNoneParticipant((String) data.get("nextNodeValue"))) { // 不允許不指定后续处理人
                                    if ("empty".equals(way)) {
                                        String format = String.format(ResManager.loadKDString("%s节点参与人为空，请指定参与人。", "ApprovalPluginNew_51", "bos-wf-formplugin", new Object[0]), data.get("nextNodeText"));
                                        variables.put("error", format);
                                        return variables;
                                    }
                                    // Otherwise the node's name goes into the confirm tips, unless
                                    // the user already chose to submit without next persons.
                                    String isSubmitWhenNoNextNode = getPageCache().get("isSubmitWhenNoNextPerson");
                                    if (WfUtils.isEmpty(isSubmitWhenNoNextNode) || !Boolean.parseBoolean(isSubmitWhenNoNextNode)) { //不满足允许后续节点处理人为空
                                        validAllowNextPersonTips.append(data.get("nextNodeText")).append(ResManager.loadKDString("节点、", "ApprovalPluginNew_21", "bos-wf-formplugin", new Object[0]));
                                    }
                                }
                            }
                        }
                    }
                    logger.info("getSubmitData participant verify cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
                    // Empty-participant errors come first; for example nodes "A" and "B" give
                    // "[A、B]" in the message.
                    if (checkParticipantEmpty.length() > 0) {
                        checkParticipantEmpty.insert(0, '[');
                        checkParticipantEmpty.insert(checkParticipantEmpty.length(), ']');
                        variables.put("error", String.format(ResManager.loadKDString("请为“%s”节点指定参与人，该节点的控制策略为“参与人不能为空”。", "ApprovalParticipantChoosePlugin_3", "bos-wf-formplugin", new Object[0]), checkParticipantEmpty.toString()));
                        return variables;
                    }
                    // Single-person errors come next, with the node names wrapped in quotes.
                    if (checkParticipantSingle.length() > 0) {
                        checkParticipantSingle.insert(0, '“');
                        checkParticipantSingle.insert(checkParticipantSingle.length(), '”');
                        checkParticipantSingle.append(ResManager.loadKDString("节点的指定参与人控制策略为“参与人只能选择一个人”，请为该节点指定一位参与人。", "ApprovalParticipantChoosePlugin_17", "bos-wf-formplugin", new Object[0]));
                        variables.put("error", checkParticipantSingle.toString());
                        return variables;
                    }

                    // The confirm tips are added only when the configuration does not ignore the
                    // next node check.
                    Boolean ignoreNextNode = WfConfigurationUtil.ignoreNextNode("ignorenextnode");
                    if ((!ignoreNextNode) && WfUtils.isNotEmpty(validAllowNextPersonTips.toString())) {
                        // The last character of the collected tips is cut before formatting,
                        // trimming the trailing separator of the last entry.
                        String s1 = validAllowNextPersonTips.substring(0, (validAllowNextPersonTips.length() - 1));
                        String tips = String.format(ResManager.loadKDString("%s参与人为空，是否确定提交？", "ApprovalPluginNew_22",
                                "bos-wf-formplugin", new Object[0]), s1);
                        variables.put("confirmTips", tips);
                    }
                }
            }
        }
        // Chosen persons are sent as a JSON list of {nodeId, userIds} maps.
        if (WfUtils.isNotEmptyForCollection(nextNodeDealPersonList)) {
            variables.put("nextnodedealperson", SerializationUtils.toJsonString(nextNodeDealPersonList));
        }
        String taskDefinitionKey = getPageCache().get("taskdefinitionkey");

        Map<String, Map<String, List<String>>> dynParticipant = new HashMap<>();
        // "participantvariable" holds a row selection cached by the participant pages; when
        // present it takes priority over the persons chosen here.
        String participantVariable = getPageCache().get("participantvariable");

        // Dynamic participants are collected for non-approve decisions, when persons were changed
        // on the page, or when a participant variable is cached. A PC approve with changed persons
        // but no participant variable adds nothing, because the branches below need mobile or a
        // reject.
        if (!"approve".equals(auditType) || WfUtils.isNotEmpty(getPageCache().get("originalDatas")) || StringUtils.isNotBlank(participantVariable)) {
            // Order of precedence: the cached participant variable, then the chosen persons on
            // mobile, then the chosen persons for a reject.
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

        // For a reject with a target node and chosen persons, the persons go under the lower-cased
        // target plus "rejectParticipant", for example "node3rejectParticipant".
        if (("reject".equals(auditType) || "forceReject".equals(auditType))
                && WfUtils.isNotEmpty(nextNodeNumber) && CollectionUtil.isNotEmpty(nextNodeDealPersonList)) {
            variables.put(nextNodeNumber.toLowerCase() + "rejectParticipant",
                    SerializationUtils.toJsonString(nextNodeDealPersonList));
        } else if (0 != dynParticipant.size()) {
            // Otherwise the collected map goes under the lower-cased task definition key plus
            // "assignparticipant", for example "audit_1assignparticipant".
            variables.put(taskDefinitionKey.toLowerCase() + "assignparticipant", SerializationUtils.toJsonString(dynParticipant));
        }
        variables.put("auditNumber", auditNumber); // 审批结果
        // The localized decision name is looked up in the cached decision list by number; it is
        // null when the number is not found.
        variables.put("auditName", getAuditNameByNumber(auditNumber));
        variables.put("auditType", auditType); // 操作类型
        variables.put("auditMessage", auditMessage); // 审批意见
        // The signature may come from the page cache when the arguments carry none.
        auditSignature = SignatureUtils.getSignatureByCache(this.getPageCache(), auditSignature);
        if (WfUtils.isNotEmptyString(auditSignature)) {
            variables.put("signature", auditSignature);
        }

        cuttentTime = System.currentTimeMillis();
        // 是否有暂存的附件
        List<HistoricAttachmentEntity> procAttachInfos = getAttachmentInfos("process_attachment");
        if (null == procAttachInfos) {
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
        // Reject decisions send the target node and the "dynReject" type; terminate sends
        // "auditAbort".
        if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
            variables.put("nextNodeId", nextNodeNumber);
            variables.put("dynType", "dynReject");

            // The node is cast to AuditTask; return-after-reject data is added for a plain reject,
            // or for forceReject on a YunzhijiaTask.
            AuditTask auditTask = (AuditTask) getAuditTaskElements();
            if (auditTask != null && ("reject".equals(auditType) || auditTask instanceof YunzhijiaTask && "forceReject".equals(auditType))) {
                variables.put("allowRejectAndGoBack", String.valueOf(auditTask.isAllowRejectAndGoBack()));
                // The chosen back-to-node value is read from the page model field
                // "rejectbacktonode".
                variables.put("rejectBackToNode", String.valueOf(getModel().getValue("rejectbacktonode")));
            }

        } else if ("terminate".equals(auditType)) {
            variables.put("dynType", "auditAbort");
        }

        // Cached sensitive field info is passed on under the key its own params name in
        // "changkey"; without that key it is not sent.
        String senstiveFieldInfoStr = getPageCache().get("sensitivefieldinfo");
        if (StringUtils.isNotBlank(senstiveFieldInfoStr)) {
            Map<String, Object> sensitiveFieldInfoMap = (Map) SerializationUtils.fromJsonString(senstiveFieldInfoStr, Map.class);
            Map<String, Object> params = (Map) sensitiveFieldInfoMap.get("params");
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
        // Returns whether the node's "allow next person" setting is switched on; a null node or a
        // null setting model gives false.
        if (elements == null) {
            return false;
        }
        AllowNextPersonSettingModel allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();
        if (allowNextPersonSettingModel == null) {
            return false;
        }

        return allowNextPersonSettingModel.isAllowNextPersonWhenMatch();
    }

	
	
	/**
	 * 获取下一处理节点
	 * */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getNextUserTaskNode(String auditType, String auditNumber, AuditTask elements,
			String businesskey, Long taskid,TaskInfo taskInfo) {

		// Asks the engine for the next nodes a decision leads to, with their candidate persons,
		// and turns each distinct node into a map the pages render. Every map is cached under the
		// decision number plus the node id, and the whole result, with the participant-link flag,
		// under the decision number plus "pcMode"; it is also returned.
		Map<String, String> cacheMap = new HashMap<String, String>();
		Map<String, Object> mapParam = new HashMap<String, Object>();
		boolean isYunzhijiaTask = false;
		boolean isOpenAfterParticipant = false;
		String personScene = "";
		String presonWay = "";
		// When the node allows choosing next persons, the way, scene and scene value are cached
		// for getSubmitData, isAllowNextPerson and the participant pages.
		if( null != elements )
		{
			AllowNextPersonSettingModel allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();
			if( null != allowNextPersonSettingModel )
			{
				isOpenAfterParticipant = allowNextPersonSettingModel.isAllowNextPersonWhenMatch();
				if( isOpenAfterParticipant )
				{
					AllowNextPersonSetting allownextpersonsetting =  allowNextPersonSettingModel.getAllowNextPersonSetting();
					presonWay = allownextpersonsetting.getAllowNextPersonWayAssign();
					personScene = allownextpersonsetting.getAllowNextPersonScene();
					getPageCache().put("allowNextPersonWayAssign", presonWay);
					getPageCache().put("allowNextPersonScene", personScene );
					getPageCache().put("sceneNextNodeAssignValue", allownextpersonsetting.getSceneNextNodeAssignValue());
				}	
			}
		}
		List<Map<String, Object>> dataItems = new ArrayList<Map<String, Object>>();
		String nextNodeValue = null;
		String nextNodeText = null;
		String nextNodeType = null;
		String nextDealPersonValue = null;
		String nextDealPersonText = null;
		StringBuilder nextDealPersonValueSb = null;
		StringBuilder nextDealPersonValueMsg = null;
		StringBuilder nextDealPersonTextMsg = null;
		String avatar = null;
		Map<String, Object> nextUserTaskNode = null;
		List currentNodeForNextDealPersonItems = null; 
		// 各下一节点的处理人变更标记key
		List isChangePersonByNodeList = new ArrayList<String>();
		// Keys from earlier decisions are read back and kept, so this list grows across calls on
		// the same page.
		if (null == (String) getPageCache().get("currentNodeForNextDealPersonItems")) {
			currentNodeForNextDealPersonItems = new ArrayList<>();
		} else {
			currentNodeForNextDealPersonItems = (List) SerializationUtils.fromJsonString(
					(String) getPageCache().get("currentNodeForNextDealPersonItems"), List.class);
		}

		// The engine gets the decision and a pre-assign flag, so the persons are computed without
		// assigning them.
		mapParam = new HashMap<String, Object>();
		mapParam.put("auditType", auditType);
		mapParam.put("auditNumber", auditNumber);
		// 是否预指派
		mapParam.put("isPreAssign", Boolean.TRUE);
		logger.info("ApprovalPluginNew getNextUserTaskNode businesskey:" + businesskey +"；taskid:"+taskid + "；mapParam:" + mapParam);
		TaskService taskService =super.getTaskService();
		List<Map<String, Object>> nextUserTaskNodeList = new ArrayList<>();
		// A LinkedHashSet drops maps that are equal, keeping the engine's order.
		Set<Map<String, Object>> nextUserTaskNodeFilter = new LinkedHashSet<>();
		// With TaskInfo available the engine queries through it; otherwise by business key and
		// task id.
		try {
			// 通过待办查询下一节点信息
			if (taskInfo != null) {
				nextUserTaskNodeList = taskService.getNextUserTaskNode(elements, taskInfo, mapParam);
			} else {
				nextUserTaskNodeList = taskService.getNextUserTaskNode(elements, businesskey, taskid, mapParam);
			}
			// 过滤重复的 nextUserTaskNodeFilter
			if (null != nextUserTaskNodeList && nextUserTaskNodeList.size() > 0) {
				for (Map<String, Object> nextUserTask : nextUserTaskNodeList) {
					nextUserTaskNodeFilter.add(nextUserTask);
				}
			}
		} catch (Exception e) {
			// Engine failures are logged and leave the list empty; only the "designer error" code
			// is shown to the user.
			logger.info("ApprovalPluginNew getNextUserTaskNode Exception:" + e.getMessage());
			// 现有的候选路线中找不到下一个相应的节点，这属于流程设计器的设计问题
			if (e instanceof KDException
					&& WFErrorCode.getNextNodeErrorProcessDesigenEr().equals(((KDException) e).getErrorCode())) {
				getView().showErrorNotification(((KDException) e).getMessage());
			}
		}
		logger.info("ApprovalPluginNew getNextUserTaskNode nextUserTaskNodeFilter:" + nextUserTaskNodeFilter);
		logger.info("ApprovalPluginNew getNextUserTaskNode nextUserTaskNodeList:" + nextUserTaskNodeList);
		// Both flags are raised by any node in the loop and are not reset per node.
		boolean matchNextParticipantWay = false;
		boolean editParticipant = false;
		// No items are built when the list is empty or its first entry has type "notFindNode".
		if (nextUserTaskNodeList != null && !nextUserTaskNodeList.isEmpty()
				&& (nextUserTaskNodeList.get(0).get("type") == null || !"notFindNode".equals(nextUserTaskNodeList.get(0).get("type")))) {
			// 根据设计器配置，驳回时，“允许指派参与人”无效
			if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
				// For reject decisions the "allow next person" setting does not apply.
				isOpenAfterParticipant = false;
			}
			List<Map<String, Object>> nextNodeParticipantInfo = new ArrayList(nextUserTaskNodeFilter.size());
			FlowNode node = null;
			// Recreated on each run, so it only reflects the nodes of this call.
			isOpenAfterParticipantList = new ArrayList(nextUserTaskNodeFilter.size());
			// The loop runs once per distinct map in nextUserTaskNodeFilter, in the order the
			// engine returned them.
			List<Map<String, Object>> distinctNodeList = new ArrayList<>(nextUserTaskNodeFilter);
			// Runs once per distinct node; the list copy gives indexed access to the set.
			for (int i = 0; i < nextUserTaskNodeFilter.size(); i++) {
				Boolean isEndEvent = Boolean.FALSE;
				Map<String, Object> nextNodeInfo = new LinkedHashMap<String, Object>();
				// 下一节点id
				nextNodeValue = null;
				// 下一节点名称
				nextNodeText = null;
				// 下一节点类型
				nextNodeType = null;
				// 下一处理人id
				nextDealPersonValue = null;
				// 下一处理名称
				nextDealPersonText = null;
				// 头像
				avatar = null;
				// 是否按比例表决的云之家节点
				isYunzhijiaTask = false;
				// 多个下一处理人id
				nextDealPersonValueSb = new StringBuilder();
				// 多个下一处理人“id、”
				nextDealPersonValueMsg = new StringBuilder();
				// 多个下一处理人“name、”
				nextDealPersonTextMsg = new StringBuilder();
				// 下一节点处理信息
				nextUserTaskNode = distinctNodeList.get(i);
				// 下一表单节点信息
				Object nextNode = nextUserTaskNode.get("nextNode");
				Boolean isSinglePersonAssign = Boolean.FALSE;
				Boolean isEmptyparticipant = Boolean.FALSE;  // 是否允许空参与人
				// Without a node object, the map's "reason" text and "nextNodeId" describe the
				// target instead.
				if (null != nextNode) {
					// Any UserTask supplies id, name and type first; later checks may override
					// them.
					if (UserTask.class.isAssignableFrom(nextNode.getClass())) {
						UserTask userTask = (UserTask) nextNode;
						nextNodeValue = userTask.getId();
						nextNodeText = userTask.getName();
						nextNodeType = userTask.getType();
					}
					// 根据设计器配置，是否为审批类节点。
					if( WfUtils.isAuditTypeNode( nextNodeType ) || "assign".equals( personScene ) )
					{
						// Raised when any next node is an audit-type node or the scene is
						// "assign".
						editParticipant = true;
					}
					// Single-person and empty-participant strategies are read only for AuditTask
					// targets and only when choosing next persons is on.
					if (AuditTask.class.isAssignableFrom(nextNode.getClass()) && isOpenAfterParticipant) {
						AuditTask auditTask = (AuditTask) nextNode;
						ParticipantStrategy participantStrategy = auditTask.getParticipantStrategy();
						if (participantStrategy != null) {
							isSinglePersonAssign = participantStrategy.isSingleParticipant();
							isEmptyparticipant = participantStrategy.isEmptyParticipant();
						}
					}
					// A YunzhijiaTask with business model "voteOnProportion" sets the flag that
					// ends the node's cache keys.
					if (YunzhijiaTask.class.isAssignableFrom(nextNode.getClass())) {
						YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) nextNode;
						if ("voteOnProportion".equals(yunzhijiaTask.getBusinessModel())) {
							isYunzhijiaTask = true;
						}
						ParticipantStrategy participantStrategy = yunzhijiaTask.getParticipantStrategy();
						if (participantStrategy != null && isOpenAfterParticipant) {
							isEmptyparticipant = participantStrategy.isEmptyParticipant();
						}
					}
					// A CallActivity counts as an end for display and adds one false entry to
					// isOpenAfterParticipantList.
					if (CallActivity.class.isAssignableFrom(nextNode.getClass())) {
						CallActivity callActivity = (CallActivity) nextNode;
						nextNodeValue = callActivity.getId();
						nextNodeText = callActivity.getName();
						nextNodeType = callActivity.getType();
						isOpenAfterParticipantList.add(false); // 业务代码跳转至这里，必不为空
						isEndEvent =Boolean.TRUE;
					}
					// For an end event the edit flag is overwritten: true only when the scene is
					// "assign" and an assign value is set.
					if (EndEvent.class.isAssignableFrom(nextNode.getClass())) {
						EndEvent event = (EndEvent) nextNode;
						nextNodeValue = event.getId();
						nextNodeText = event.getName();
						nextNodeType = event.getType();
						isEndEvent = Boolean.TRUE;

						AllowNextPersonSettingModel allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();
						if( allowNextPersonSettingModel != null 
								&& allowNextPersonSettingModel.isAllowNextPersonWhenMatch()
								&& allowNextPersonSettingModel.getAllowNextPersonSetting() != null
								&& "assign".equals( allowNextPersonSettingModel.getAllowNextPersonSetting().getAllowNextPersonScene())
								&& WfUtils.isNotEmpty( allowNextPersonSettingModel.getAllowNextPersonSetting().getSceneNextNodeAssignValue() )
								)
						{
							editParticipant = true;
						}
						else
						{
							editParticipant = false;
						}
					}
					else if( AutoTask.class.isAssignableFrom(nextNode.getClass())
							|| NotifyTask.class.isAssignableFrom(nextNode.getClass()) )
					{
						// Auto and notify tasks only supply their name, type and id.
						nextNodeText = ((FlowNode)nextNode).getName();
						nextNodeType = ((FlowNode)nextNode).getType();
						nextNodeValue = ((FlowNode)nextNode).getId();
					}
					// 如果流程出现汇聚网关
					node = (FlowNode) nextNode;
					// A joining node that waits for all branches ("enterwhenallarrive") uses its
					// own name and type.
					if (node.getJoin()!=null&&node.getJoin() && "enterwhenallarrive".equals(node.getInSet())) {
						nextNodeText = node.getName();
						nextNodeType = node.getType();
					}
				} else {
					nextNodeText = (String) nextUserTaskNode.get("reason");
					nextNodeValue = (String) nextUserTaskNode.get("nextNodeId");
				}

				// A change flag per node, for example "_and_node2_and_false" set to "false"; the
				// key list is cached as "isChangePersonByNodeList".
				cacheMap.put("_and_" + nextNodeValue + "_and_" + isYunzhijiaTask, "false");
				isChangePersonByNodeList.add("_and_" + nextNodeValue + "_and_" + isYunzhijiaTask);

				// 下一节点参与人
				DynamicObjectCollection collection = (DynamicObjectCollection) nextUserTaskNode.get("users");
				// Under the "only" scene the cached way decides whether this person count calls
				// for choosing: "empty" matches zero persons, "mul" more than one, "multiorempty"
				// either, and "allow" any count.
				if( collection != null )
				{
					if( isOpenAfterParticipant && "only".equals( personScene ) )
					{
						if( "empty".equals(presonWay) && collection.size() == 0 )
							matchNextParticipantWay = true;
						else if( "mul".equals( presonWay ) && collection.size() > 1 )
							matchNextParticipantWay = true;
						else if( "multiorempty".equals( presonWay ) && ( collection.size() == 0 || collection.size() > 1 ) )
							matchNextParticipantWay = true;
						else if( "allow".equals( presonWay ) )
							matchNextParticipantWay = true;
					}
				}

				logger.info("得到下一步处理人"+collection);
				StringBuilder nextDealPersonTextBySetting=new StringBuilder();
				// 下一处理人id
				List<Long> participantInfo =new ArrayList<Long>();
				// Builds the id, name and avatar lists from the candidate users; for example users
				// 101 and 102 give "101、102、".
				if (null != collection && !collection.isEmpty()) {
					for (DynamicObject obj : collection) {
						// 下一处理人id
						nextDealPersonValue = obj.getString("id");
						participantInfo.add(Long.valueOf(nextDealPersonValue));
						// 名称
						nextDealPersonText = obj.getString("name");
						// The first user with a picture sets the avatar; the user info lookup is
						// tried while none is found.
						if (WfUtils.isEmpty(avatar)) {
							avatar = obj.getString("picturefield"); // 头像
						}
						nextDealPersonValueSb.append(nextDealPersonValue).append('、');
						nextDealPersonValueMsg.append(nextDealPersonValue).append('、');
						nextDealPersonTextMsg.append(nextDealPersonText).append('、');
						// 设计器获取参与人名称
						if(WfUtils.isNotEmpty(((ILocaleString)nextUserTaskNode.get(nextDealPersonValue)))){
							// A designer-configured display name, keyed by the user id in the
							// engine's map, replaces the plain name list when any exists.
							nextDealPersonTextBySetting.append(((ILocaleString)nextUserTaskNode.get(nextDealPersonValue)).getLocaleValue()).append('、');
						}
						// 从用户信息获取头像
						if( WfUtils.isEmpty( avatar ) )
						{
							Map<String, Object> userInfo = taskService.getUserInfosByUserId(Long.valueOf(nextDealPersonValue));
							if(WfUtils.isNotEmptyForMap(userInfo))
							{
								Object avatarObj = userInfo.get("avatar");
								if(WfUtils.isNotEmptyString(avatarObj)){
									avatar = avatarObj.toString();
								}
							}
						}
					}
					// 如果avatar为空，则用用默认的负责人头像
					if( WfUtils.isEmpty( avatar ) )
					{
						// The default avatar is used when users exist but none has a picture; a
						// node without users keeps a null avatar.
						avatar = PictureResourceEnum.NOBODY.getValue();
					}
				}
				Object isRejectToParentProcess = nextUserTaskNode.get("isRejectToParentProcess");
				Object parentProcessInstanceId = nextUserTaskNode.get("parentProcessInstanceId");

				// For approve the participant info of all nodes so far is rewritten under
				// "nextparticipantinfo" plus the decision number after each node.
				if("approve".equals(auditType)) {
					nextNodeInfo.put("nextnodeid", nextNodeValue);
					nextNodeInfo.put("nextnodetext", nextNodeText);
					nextNodeInfo.put("nextnodetype", nextNodeType);
					nextNodeInfo.put("nextparticipant",participantInfo);
					nextNodeParticipantInfo.add(nextNodeInfo);
					getPageCache().put("nextparticipantinfo" + auditNumber,
							SerializationUtils.toJsonString(nextNodeParticipantInfo));
				}
				// The full value ends with the node id and the Yunzhijia flag, for example
				// "101、102、_and_node2_and_false".
				nextDealPersonValueMsg.append("_and_").append(nextNodeValue).append("_and_")
						.append(isYunzhijiaTask);
				mapParam = new HashMap<String, Object>();
				mapParam.put("nextNodeValue", nextNodeValue);
				mapParam.put("nextNodeText", nextNodeText);
				mapParam.put("nextNodeType", nextNodeType);
				// The plain id list without the node suffix is kept as well, for the before-submit
				// event.
				mapParam.put("nextDealPersonValueSb", nextDealPersonValueSb.toString());
				mapParam.put("nextDealPersonValue", nextDealPersonValueMsg.toString());
				mapParam.put("nextDealPersonText", nextDealPersonTextMsg.toString());
				// 若流程设计器配置了参与人获取名称 则优先使用设计器名称
				if(WfUtils.isNotEmpty(nextDealPersonTextBySetting.toString())){
					mapParam.put("nextDealPersonText", nextDealPersonTextBySetting.toString());
				}
				if (isRejectToParentProcess != null) {
					mapParam.put("isRejectToParentProcess", isRejectToParentProcess);
				}
				if (parentProcessInstanceId != null) {
					mapParam.put("parentProcessInstanceId", parentProcessInstanceId);
				}
				mapParam.put("avatar", avatar);
				mapParam.put("isEndEvent", isEndEvent);
				// ****** preAssign 分割线 ******//
				// 单人指派
				mapParam.put("issinglepersonassign", isSinglePersonAssign);
				// 是否允许提交时，没有参与人。
				mapParam.put("isemptyparticipant", isEmptyparticipant);
				// For example decision "A1" and node "node2" give keys "A1node2" and
				// "A1node2recall", holding the same JSON.
				cacheMap.put(auditNumber + nextNodeValue, SerializationUtils.toJsonString(mapParam));
				cacheMap.put(auditNumber + nextNodeValue + "recall", SerializationUtils.toJsonString(mapParam));
				// ****** preAssign 分割线 ******//
				// 当前节点下的所有下节点
				currentNodeForNextDealPersonItems.add(auditNumber + nextNodeValue);
				// The map is added to the result list that the pages render.
				dataItems.add(mapParam);
			}
		}else{
			// With no usable next nodes, choosing next persons is switched off for this decision.
			isOpenAfterParticipant = false;
		}
		// 当前节点下的所有下节点
		cacheMap.put("currentNodeForNextDealPersonItems", SerializationUtils.toJsonString(currentNodeForNextDealPersonItems));
		// 各下一节点的处理人变更标记key
		cacheMap.put("isChangePersonByNodeList", SerializationUtils.toJsonString(isChangePersonByNodeList));
		mapParam = new HashMap<String, Object>();
		mapParam.put("dataItems", dataItems);
		// 判断是否将获取下一个处理人、下一个节点改为可编辑状态
		isOpenAfterParticipant = getIsOpenAfterParticipant( nextUserTaskNodeFilter , isOpenAfterParticipantList , isOpenAfterParticipant );
		// The participant link shows only when choosing is on, some node is editable, and the
		// scene rules allow it.
		Boolean isShowOrHidePariticipant = calcShowOrHideParticipant( elements, taskInfo, isOpenAfterParticipant , editParticipant, personScene, matchNextParticipantWay );
		// The choose-page image follows the same flag.
		getView().setVisible( isShowOrHidePariticipant , new String[] { "imageap_showchoosepage" });
		// For approve the flag is cached for the page and for card entry clicks.
		if( "approve".equals( auditType ) )
		{
			getPageCache().put("isshoworhidepariticipant", String.valueOf(isShowOrHidePariticipant));
			cacheMap.put("cardEntryClick", null == isShowOrHidePariticipant ? "false" : isShowOrHidePariticipant.toString() );
		}
		// 是否显示指派链接
		mapParam.put("isShowHref", isShowOrHidePariticipant);
		// 缓存PC端下一节点数据
		cacheMap.put(auditNumber + "pcMode", SerializationUtils.toJsonString(mapParam));
		// 批量写入缓存
		if (WfUtils.isNotEmptyForMap(cacheMap)) {
			// All cache entries built during the run are written together.
			getPageCache().put(cacheMap);
		}
		return mapParam;
	}

	//组合获取同意那个节点时，下一个参与人编辑规则
	private Boolean calcShowOrHideParticipant( AuditTask elements, TaskInfo taskInfo, boolean isOpenAfterParticipant, boolean editParticipant,  String personScene, boolean matchNextParticipantWay) {
		// Decides whether the pages show the participant link. With choosing on and an editable
		// node, the "only" scene shows it when the person count matched the way, "assign" shows it
		// only on PC, and any other scene hides it; otherwise it is hidden.
		Boolean isShowOrHidePariticipant = Boolean.FALSE;
		// Without TaskInfo the task is looked up by the cached task id as a "toHandle" task.
		if(taskInfo==null){
			String taskId = (String) getPageCache().get( "taskid");
			if(WfUtils.isNotEmpty(taskId)){
				TaskService taskService =((WorkflowService)ServiceFactory.getService(WorkflowService.class)).getTaskService();
				taskInfo = taskService.findTaskByIdAndType( Long.valueOf(taskId), "toHandle" );
			}
		}
		if( isOpenAfterParticipant && editParticipant )
		{
			if( "only".equals( personScene ) && matchNextParticipantWay )  // 指定参与人的情况
			{
				isShowOrHidePariticipant = Boolean.TRUE;
			} 
			else if( "assign".equals( personScene ) )  // 手工指定节点及参与人
			{
				// 给PC使用，记录PC端是否显示
				String isPCShow = (String) getPageCache().get("isPCShow");
				// Only a cached "isPCShow" of "true" counts as PC here; a missing value hides the
				// link.
				if( isPCShow != null && Boolean.parseBoolean(isPCShow) )
				{
					isShowOrHidePariticipant = Boolean.TRUE;
				}
				else
				{
					isShowOrHidePariticipant = Boolean.FALSE;
				}
			}
			else
			{
				isShowOrHidePariticipant = Boolean.FALSE;
			}
		}
		else
		{
			isShowOrHidePariticipant = Boolean.FALSE;
		}
		return isShowOrHidePariticipant;
	}


	/**
	 * 根据流程实例id获取流程反馈信息
	 * @return
	 */
	public List<Map<String, Object>> getFeedbackInfo(){
        // Asks the task service for the feedback of the cached process instance.
        String processInstanceId = (String) getPageCache().get("processInstanceId");
        TaskService taskService =super.getTaskService();
        List<Map<String, Object>> feedbackInfos = taskService.getFeedbackInfosByProcessInstanceId(processInstanceId);
		return feedbackInfos;
	}

	
	/**
	 * 保存反馈内容
	 * @param feedbackMsg
	 */
	public void saveFeedbackInfo(ILocaleString feedbackMsg){
		// Saves feedback for the cached bill and process; the process instance id must be a cached
		// numeric string.
		HashMap<String, Object> customParam = new HashMap<>();
		customParam.put("businesskey",(String)getPageCache().get("businesskey"));
		customParam.put("processInstanceId", Long.parseLong((String)getPageCache().get("processInstanceId")));
		customParam.put("feedbackMsg",feedbackMsg);
		getTaskService().saveFeedbackInfo(customParam);
	}
	
	/**
	 * 删除反馈信息
	 * @param feedbackId
	 */
	public  void deleteFeedbackInfoById(String feedbackId){
		// Deletes one feedback entry by its id through the task service.
		getTaskService().deleteFeedbackInfoById(feedbackId);
	}

	// 根据映射和键获取对应的值
	protected String getValueFromMap( Map<String, Object> map, String key )
	{
		// Returns the value's text for a key; an empty or null map, or a missing or null value,
		// gives null.
		String ret = null;
		if( WfUtils.isNotEmptyForMap( map ) )
		{
			Object value = map.get(key);
			if( null != value )
			{
				ret = value.toString();
			}
		}

		return ret;
	}
	/**
	 *
	 * 生成新的页面id并缓存，用于防止重复打开页面
	 * @return
	 */
	protected String getPageId(String taskId) {
		// Creates a random page id for a task and caches it, for example under
		// "hasCurrentPageTab123" for task 123; hasCurrentPageTab uses it to avoid opening the same
		// task twice.
		String tabItemPageid = UUID.randomUUID().toString();
		getPageCache().put("hasCurrentPageTab"+taskId,tabItemPageid);
		return tabItemPageid;

	}
	/**
	 *  判断当前是否有该待办的页面，如果有，返回true，否则false。避免重复打开
	 * @param taskId
	 * @return
	 */
	protected boolean hasCurrentPageTab(String taskId) {
		// Returns true when a page for the task is still open: that page is activated and its
		// actions sent. A cached id whose page has gone is removed and false returned.
		String pageId = (String) getPageCache().get("hasCurrentPageTab"+taskId);
		if( WfUtils.isNotEmpty( pageId ) )
		{
			IFormView formView = getView().getViewNoPlugin( pageId );
			if (formView != null) {
				formView.activate();
				getView().sendFormAction(formView);
				return true;
			} else {
				getPageCache().remove("hasCurrentPageTab"+taskId);
			}
		}
		return false;
	}

	/**
	 * 获取选中的行对象
	 * 
	 * @param entryEntityName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected DynamicObject getSelectRowData(String entryEntityName) {
		// 获取所有的 entry
		AbstractGrid grid = this.getView().getControl(entryEntityName);
		// Returns the row with focus in the named entry; no grid or no focused row (index -1)
		// gives null.
		if (grid != null) {
			// 焦点的所在行
			int row = grid.getEntryState().getFocusRow();
			logger.info("getSelectRowData -- row:" + row);
			if (row > -1) {
				IDataModel model = this.getModel();
				DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
				// 所有的行
				DynamicObjectCollection entrys = (DynamicObjectCollection) dataEntity.get(entryEntityName);
				logger.info("getSelectRowData -- entrys:" + entrys);
				// The focus row index is used directly as the index into the entry's rows.
				return (DynamicObject) entrys.get(row);
			}
		}
		return null;
	}


	/**
	 * 获取下一步节点信息数据
	 *
	 * @param auditNumber
	 *            pagecache取值key值
	 * @param auditType
	 *            审核任务类型
	 * @param context
	 *            审批任务执行上下文
	 * @return 下一步节点信息map
	 */
	protected Map<String, Object> getNextNodeData(String auditNumber, String auditType, TaskHandleContext context) {
		// Returns the next-node data for a decision, preferring the copy cached under the decision
		// number plus "pcMode".
		Map<String, Object> nextUserTaskNodeMap = null;
		// pc模式下存在可用的缓存时直接使用缓存的下一步节点信息
		String auditNumberCache = this.getPageCache().get(auditNumber + "pcMode");
		// The cache is skipped when an add-sign marker is present or the unusable flag is "true".
		String auditCacheUnUsable = this.getPageCache().get("auditCacheUnUsable");
		String addsign = this.getPageCache().get("addsign");
		if (addsign == null && null != auditNumberCache && (!WfUtils.isNotEmpty(auditCacheUnUsable) || !Boolean.parseBoolean(auditCacheUnUsable))) {
			nextUserTaskNodeMap = (Map<String, Object>) SerializationUtils.fromJsonString(auditNumberCache, Map.class);
		} else {
			// The node comes from the context when given, otherwise from the cached element; it is
			// cast to AuditTask.
			AuditTask auditTask = null;
			if (context == null) {
				auditTask = (AuditTask) this.getAuditTaskElements();
			} else {
				auditTask = (AuditTask) context.getFlowElement();
			}
			// The task id and business key are read from the cache; TaskInfo is passed only when a
			// context exists.
			nextUserTaskNodeMap = getNextUserTaskNode(auditType, auditNumber, auditTask,
					this.getPageCache().get("businesskey"), Long.valueOf(this.getPageCache().get("taskid")),
					context == null ? null : context.getTask());
			// 重新获取后移除缓存不可用标记
			getPageCache().remove("auditCacheUnUsable");
		}
		return nextUserTaskNodeMap;
	}

	/**
	 * entryentity下拉数据封装
	 * @param nextUserTaskNodeMap　包含下一节点数据的元数据
	 * @param auditType　审批任务类型
	 * @param auditNumber　当前点击页签
	 * @param context　审批任务执行过程的上下文
	 */
	protected Map<String, Object> getNextNodeEntryEntityData(Map<String, Object> nextUserTaskNodeMap,
			String auditType, String auditNumber, TaskHandleContext context) {
		// Chooses which next-node rows the entry shows for a decision and whether the "choose
		// another" link appears. The result holds "nextNodeMapList", "isShowHref" and, for dynamic
		// rejects, the filtered "dataItems".
		Map<String,String> cacheMap=new HashMap<>();
		Map<String,Object> getNextNodeMap=new HashMap<>();
		List<Map<String, Object>> nextNodeData = (List<Map<String, Object>>) nextUserTaskNodeMap.get("dataItems");
		Boolean isShowHref = Boolean.FALSE;
		List<Map<String, Object>> nextNodeMapList = new ArrayList<Map<String, Object>>();
		// The reject target the user picked earlier is cached per decision under the decision
		// number plus "_currentrow".
		String nextNodeMapByReject = this.getPageCache().get(auditNumber + "_currentrow");
		Map<String, Object> nextNodeRejectMap = null;
		if (null != nextNodeMapByReject) {
			nextNodeRejectMap = (Map<String, Object>) SerializationUtils.fromJsonString(nextNodeMapByReject,
					Map.class);
		}

		AuditTask auditTask = null;
		if (context == null) {
			auditTask = (AuditTask) this.getAuditTaskElements();
		} else {
			auditTask = (AuditTask) context.getFlowElement();
		}
	
		if (nextNodeData != null && 0 < nextNodeData.size()) {
			// Approve, and reject on a node without dynamic reject, list every next node and take
			// the link flag from the computed data.
			if ("approve".equals(auditType) || ("reject".equals(auditType) && !auditTask.isDynamicReject())) {
				nextNodeMapList = nextNodeData;
				isShowHref = (Boolean) nextUserTaskNodeMap.get("isShowHref");
				if("reject".equals(auditType)) {
					// For such a reject the first node becomes the current reject target.
					cacheMap.put(auditNumber + "_currentrow", SerializationUtils.toJsonString(nextNodeData.get(0)));
				}
			} else if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
				// Dynamic reject and forceReject list only the nodes the process already passed
				// through.
				List<Map<String, Object>> nextNodeDataList = filterUnFlowThrough(nextNodeData,
						Long.valueOf(this.getPageCache().get("processInstanceId")));
				// The current target is the one picked earlier, or else the first filtered node;
				// only that one row is shown.
				if (null == nextNodeRejectMap) {
					nextNodeRejectMap = nextNodeDataList.get(0);
				}
				nextNodeMapList.add(nextNodeRejectMap);
				cacheMap.put(auditNumber + "_currentrow", SerializationUtils.toJsonString(nextNodeRejectMap));
				// The link shows when more than one reject target exists; for example two passed
				// nodes give true, one gives false.
				if (null != nextNodeDataList && nextNodeDataList.size() > 1) {
					isShowHref = Boolean.TRUE;
				} else {
					isShowHref = Boolean.FALSE;
				}
				getNextNodeMap.put("dataItems", nextNodeDataList);
			}
		}
		// The flag is returned and also cached under "isShowHref".
		getNextNodeMap.put("isShowHref",isShowHref);
		cacheMap.put("isShowHref", isShowHref.toString());
		getNextNodeMap.put("nextNodeMapList", nextNodeMapList);
		if(WfUtils.isNotEmptyForMap(cacheMap)) {
			this.getPageCache().put(cacheMap);
		}
		return getNextNodeMap;
	}

	/**
	 * 审批节点特殊任务处理(加签、委派、抄送、提醒、协调)提交前页面展示
	 * 
	 * @param approvalMsg
	 *            审批意见
	 * @param subscribeSign
	 *            是否订阅此条待办
	 * @param pageId
	 *            pageid
	 * @param checkedValue
	 *            当前选中的页签与节点值拼接的值，示例：textfield_empname_and_id_and_audittypevalue
	 * @param dataItems
	 *            下一步处理人列表（适用于转交、加签）
	 * @return 返回页面展示的基础数据
	 */
	public JSONObject showSubmitApprovalData(ILocaleString approvalMsg, Boolean subscribeSign, String pageId,
			String checkedValue, String dataItems) {
		// Packs the page inputs into the JSON object submitData expects. The checked value must
		// have three parts; for reject decisions the cached current row supplies the target node
		// id and name.
		String auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2];
		String auditNumber = checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
		String nextNodeNumber = null;
		String nextNodeText = null;
		if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
			String nextNodeMapByReject = this.getPageCache().get(auditNumber + "_currentrow");
			if (null != nextNodeMapByReject) {
				Map<String, Object> nextNodeMap = (Map<String, Object>) SerializationUtils
						.fromJsonString(nextNodeMapByReject, Map.class);
				nextNodeNumber = (String) nextNodeMap.get("nextNodeValue");
				nextNodeText = (String) nextNodeMap.get("nextNodeText");
			}
		}
		// Keys match what getSubmitData reads: "textAreaValue", "checkedValue", "nextNodeNumber"
		// and "dataItems".
		JSONObject arg = new JSONObject();
		arg.put("textAreaValue", approvalMsg);
		arg.put("subscribeSign", subscribeSign);
		arg.put("pageId", pageId);
		arg.put("checkedValue", checkedValue);
		arg.put("nextNodeNumber", nextNodeNumber);
		arg.put("nextNodeText", nextNodeText);
		arg.put("dataItems", dataItems);

		return arg;

	}

	
	/**
	 * 设置抄送、加签、委派、选择人、被抄送关闭编辑页面调整处理人数据
	 * 
	 * @param entryentity_nextnode
	 *            旧entity属性id
	 * @param textfield_nextnodevalue
	 *            旧属性列displayIdsip
	 * @param returnDataList
	 *            返回数据列表
	 * @return 新的dataItems
	 */
	protected List<Map<String, Object>> setCloseModifyPageDataItems(String entryentity_nextnode,
			String textfield_nextnodevalue, List<Map<String, Object>> returnDataList) {
		// Applies the persons returned by a person-choosing dialog to one next node in the cached
		// "dataItems", keeps the node's previous data for recall, and returns the updated list.
		String nextDealPersonValue = null;
		String nextDealPersonText = null;
		String avatar = null;
		StringBuilder nextDealPersonValueMsg = new StringBuilder();
		StringBuilder nextDealPersonTextMsg = new StringBuilder();

		Map<String, Object> selectData = new HashMap<>();
		// 已选择下级处理人
		List<Map<String, Object>> dataItems = (List<Map<String, Object>>) SerializationUtils
				.fromJsonString(this.getPageCache().get("dataItems"), List.class);
		logger.info("setCloseModifyPageDataItems -- dataItems:" + dataItems);
		int index = 0;

		// 当前选择的页签的displayId+节点编码的值串
		String nextDealPersonValues = "";
		// 说明是从选择人进入的
		String selectPersonIndex = this.getPageCache().get("selectPersonIndex");
		// When a row index was cached, that row's value is used and the index removed; otherwise
		// the focused row of the given entry.
		if (selectPersonIndex != null) {
			Integer personIndex = Integer.valueOf(selectPersonIndex);
			// The row value has the form "ids、_and_node_and_flag".
			nextDealPersonValues = (String) this.getModel().getValue("textfield_nextnodevalue", personIndex.intValue());
			this.getPageCache().remove("selectPersonIndex");
		} else {
			DynamicObject object = this.getSelectRowData(entryentity_nextnode);
			logger.info("setCloseModifyPageDataItems -- DynamicObject:" + object);
			if (null != object && null != object.get(textfield_nextnodevalue)) {
				nextDealPersonValues = object.get(textfield_nextnodevalue).toString();
			}
		}
		logger.info("setCloseModifyPageDataItems -- nextDealPersonValues:" + nextDealPersonValues);
		// 节点编码
		String nodeValue = nextDealPersonValues.split("_and_")[1];
		// 添加人员字符串
		int personValueIndex = nextDealPersonValues.indexOf("_and_");
		// The tail from the first separator is kept, for example "_and_node2_and_false", and
		// appended to the new ids later.
		String nodeValues = nextDealPersonValues.substring(personValueIndex, nextDealPersonValues.length());

		// 循环选中的原始数据
		for (Map<String, Object> data : dataItems) {
			// The item for the node is found by its "nextNodeValue".
			if (data.get("nextNodeValue") != null && data.get("nextNodeValue").equals(nodeValue)) {
				// data数据
				selectData = data;
				// index
				index = dataItems.indexOf(data);
				// 存在原始数据值
				break;
			}
		}
		dataItems.remove(index);
		// The old item is removed here and reinserted at the same position with new values.
		logger.info("setCloseModifyPageDataItems -- selectData:" + selectData);
		// 设置原始数据，用于可撤回操作
		this.setOriginalData(nodeValue, selectData);
		// 获取节点信息
		String processDefinitionId = this.getPageCache().get("processDefinitionId");
		// Process ids are read from the cache to load the BPMN model and the node's participant
		// display setting.
		String processInstanceId = this.getPageCache().get("processInstanceId");
		BpmnModel bpmnModel = this.getRepositoryService().getBpmnModel(Long.valueOf(processDefinitionId),
				Long.valueOf(processInstanceId));
		kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
		// 判断节点是否为空，
		String displayInfoStr = "";
		// Only a UserTask target supplies a display-info expression.
		if (nodeValue != null && !"null".equals(nodeValue) && process.getFlowElement(nodeValue) instanceof UserTask) {
			UserTask userTask = (UserTask) process.getFlowElement(nodeValue);
			ParticipatantModel participant = userTask.getParticipant();
			displayInfoStr = participant.getDisplayInfo();
		}
		// 通过变量
		VariableScope execution = super.getTaskService()
				.getTaskExecutionById(Long.parseLong(this.getPageCache().get("taskid")));
		// The display expression is localized for this process instance when one is configured.
		ILocaleString displayInfo = new LocaleString();
		Task task = getTaskService().getTask(Long.parseLong(this.getPageCache().get("taskid")));
		if (WfUtils.isNotEmpty(displayInfoStr)) {
			displayInfo = BpmnModelUtil.getMultiLangFieldValue(task.getProcessInstanceId(),
					String.format("%s.participant.displayInfo", task.getTaskDefinitionKey()), displayInfoStr);
		}
		String entityNumber = this.getPageCache().get("entitynumber");
		// Each returned entry may carry several ids, separated by commas.
		for (Map<String, Object> returnDataMap : returnDataList) {
			// Missing ids or names become empty strings.
			nextDealPersonValue = null == returnDataMap.get("returnDataUserId") ? ""
					: returnDataMap.get("returnDataUserId").toString();
			nextDealPersonText = null == returnDataMap.get("returnDataUserName") ? ""
					: returnDataMap.get("returnDataUserName").toString();
			// An entry without ids still adds a "、".
			nextDealPersonValueMsg.append(nextDealPersonValue).append('、');
			// 页签下一节点人的头像及描述
			if (WfUtils.isNotEmpty(nextDealPersonValue)) {
				// The ids are loaded as users to build display names.
				String[] nextDealPersonValueArray = nextDealPersonValue.split(",");
				List<Long> nextDealPersonValueList = new LinkedList<Long>();
				for (String string : nextDealPersonValueArray) {
					nextDealPersonValueList.add(Long.valueOf(string));
				}
				DynamicObject[] usersArray = BusinessDataServiceHelper.load("bos_user",
						"id,name,entryentity.position,entryentity.dpt,simplepinyin,fullpinyin,number,usertype,phone,email",
						new QFilter[] { new QFilter("id", "in", nextDealPersonValueList) });
				RepositoryService repositoryService = ((WorkflowService) ServiceFactory
						.getService(WorkflowService.class)).getRepositoryService();
				DynamicObjectCollection users = new DynamicObjectCollection();

				for (int i = 0; i < usersArray.length; i++) {
					users.add(usersArray[i]);
				}
				// 是否禁用预计算岗位加签
				if (WfConfigurationUtil.disablePreComputeParticipantPosition()) {
					// With this configuration set, plain user names are used; otherwise the names
					// come from the node's display expression evaluated on the task execution.
					if (WfUtils.isNotEmptyForCollection(users)) {
						for (DynamicObject user : users) {
							nextDealPersonTextMsg.append((Object) user.get("name")).append('、');
						}
					}
				} else {
					Map<Long, ILocaleString> expression = repositoryService.getParticipantDisplayValue(users, execution,
							displayInfo, entityNumber, this.getPageCache().get("businesskey"));
					// 解析下一节点参与者
					Set<Map.Entry<Long, ILocaleString>> expressionEntrySet = expression.entrySet();
					for (Map.Entry<Long, ILocaleString> entry : expressionEntrySet) {
						if (WfUtils.isNotEmpty(entry.getValue())) {
							nextDealPersonTextMsg.append(entry.getValue().getLocaleValue()).append('、');
						}
					}
				}
			}
			// The avatar comes from the first id of the first entry that has ids.
			if (null == avatar && WfUtils.isNotEmpty(nextDealPersonValue)) {
				avatar = (String) super.getTaskService().getUserInfosByUserId(Long.valueOf(nextDealPersonValue.split(",")[0]))
						.get("avatar");
			}
		}
		if (selectData == null) {
			selectData = new HashMap<>();
		}
		// 设置处理人的值
		selectData.put("nextDealPersonValue", nextDealPersonValueMsg.append(nodeValues).toString());
		// For example return ids "101" and "102" give the value "101、102、_and_node2_and_false" and
		// the matching name text.
		selectData.put("nextDealPersonText", nextDealPersonTextMsg.toString());
		if (WfUtils.isEmpty(avatar)) {
			avatar = PictureResourceEnum.NOBODY.getValue();
		}
		selectData.put("avatar", avatar);
		// The changed item goes back at its old index and the recall button is enabled.
		dataItems.add(index, selectData);
		// 启动可撤回的处理
		this.getPageCache().put("isShowRecall", "true");
		return dataItems;
	}

	/**
	 * 设置原始数据
	 * 
	 * @param nodeValue
	 *            当前分录ID
	 * @param selectData
	 *            当前选择的数据
	 */
	private void setOriginalData(String nodeValue, Map<String, Object> selectData) {
		// 获取栈
		Stack<Map<String, Object>> originalDatas = null;
		// Records a node's item before a change, on a stack cached as JSON under "originalDatas".
		// A node already on the stack is moved to the top and keeps its first saved data, so
		// recall restores the state before the earliest change.
		Map<String, Object> originalMap = null;
		if (null != this.getPageCache().get("originalDatas")) {
			originalDatas = (Stack<Map<String, Object>>) SerializationUtils.fromJsonString(this.getPageCache()
					.get("originalDatas"), Stack.class);
		} else {
			originalDatas = new Stack<Map<String, Object>>();
		}
		// Each stack entry is a one-key map from node id to item.
		if (0 != originalDatas.size()) {
			for (Map<String, Object> map : originalDatas) {
				if (map.containsKey(nodeValue)) {
					originalMap = map;
					break;
				}
			}
		}
		// 存在已添加
		if (null != originalMap) {
			originalDatas.remove(originalMap);
		} else {
			originalMap = new HashMap<>();
			originalMap.put(nodeValue, selectData);
		}
		// The entry ends on top, so the next recall restores this node first.
		originalDatas.push(originalMap);
		this.getPageCache().put("originalDatas", SerializationUtils.toJsonString(originalDatas));
	}

	/**
	 * 加签及抄送后执行撤回操作
	 * 
	 * @return 新的dataItems
	 */
	protected List<Map<String, Object>> setChangePersonRecall() {
		// 获取栈
		Stack<Map<String, Object>> originalDatas = (Stack<Map<String, Object>>) SerializationUtils
				.fromJsonString(this.getPageCache().get("originalDatas"), Stack.class);
		// 上次选择的{id:data}的map
		Map<String, Object> originalMap = originalDatas.pop();
		// Undoes the latest person change: pops the top entry from the cached stack and puts its
		// saved item back at the node's position in "dataItems".
		String nodeValue = null;
		Map<String, Object> selectData = null;
		if (null != originalMap) {
			Set<Map.Entry<String, Object>> entrySet = originalMap.entrySet();
			if (null != entrySet) {
				for (Map.Entry<String, Object> entry : entrySet) {
					// Only the first key of the popped map is used, as setOriginalData stores one
					// node per entry.
					if (WfUtils.isEmpty(nodeValue)) {
						nodeValue = entry.getKey();
						selectData = (Map<String, Object>) entry.getValue();
					}
				}
			}
		}
		// 已选择下级处理人
		List<Map<String, Object>> dataItems = (List<Map<String, Object>>) SerializationUtils
				.fromJsonString(this.getPageCache().get("dataItems"), List.class);

		int index = 0;

		for (Map<String, Object> data : dataItems) {
			if (data.get("nextNodeValue") != null && data.get("nextNodeValue").equals(nodeValue)) {
				index = dataItems.indexOf(data);
				break;
			}
		}
		// The saved item replaces whatever item is at that index.
		dataItems.remove(index);
		dataItems.add(index, selectData);
		// 如果数据没有了，关闭可撤回功能
		Boolean isShowRecall = Boolean.TRUE;
		// An empty stack removes the cache key and hides recall; otherwise the shorter stack is
		// cached again.
		if (originalDatas.isEmpty()) {
			isShowRecall = Boolean.FALSE;
			this.getPageCache().remove("originalDatas");
		} else {
			this.getPageCache().put("originalDatas", SerializationUtils.toJsonString(originalDatas));
		}
		this.getPageCache().put("isShowRecall", isShowRecall.toString());

		return dataItems;
	}

	/**
	 * 显示云之家移动端页面
	 * 
	 * @param isShowYunzhijiaPage
	 * @param param
	 */
	public void showYunzhijiaPage(Boolean isShowYunzhijiaPage,Map<String,Object> param,String flexpanelap_cameprogresspanel,String flexpanelap_subscribepanel,String progresslabel) {

		// Shows the voting progress and subscribe panels for Yunzhijia tasks. Flags come from the
		// page cache when param is empty, otherwise from param, which must then hold both flags.
		if (isShowYunzhijiaPage) {
			Boolean isYunzhijiaTask = null;
			// 是否为内部投票节点任务
			Boolean isBackToBackVote = null;
			// 父任务ID
			String parentTaskIdString = null;
			// 父任务ID
			Long parentTaskId = null;
			if (param.isEmpty()) {
				parentTaskIdString = this.getPageCache().get("parenttaskid");
				isYunzhijiaTask = Boolean.parseBoolean(this.getPageCache().get("isYunzhijiaTask"));
				isBackToBackVote = Boolean.parseBoolean(this.getPageCache().get("isBackToBackVote"));
			} else {
				parentTaskIdString = (String)(String) param.get("parenttaskid");
				isYunzhijiaTask = Boolean.parseBoolean(param.get("isYunzhijiaTask").toString());
				isBackToBackVote = Boolean.parseBoolean(param.get("isBackToBackVote").toString());
			}

			// Back-to-back voting hides the subscribe panel.
			if (isYunzhijiaTask) {
				this.getView().setVisible(Boolean.TRUE, new String[] {flexpanelap_cameprogresspanel});
				// 如果不为背靠背投票，则显示订阅此条待办
				this.getView().setVisible(!isBackToBackVote, new String[] {flexpanelap_subscribepanel});
				Label label = (Label) this.getControl(progresslabel);
				// The parent task id must be a numeric string.
				parentTaskId = Long.parseLong(parentTaskIdString);
				// 获取多人审批任务参与处理人数及参与处理人数
				Map<String, Integer> ParticipantAndApproverCount = this.getTaskService()
						.getSignParticipantAndApproverCount(parentTaskId);
				// With no progress label, the panels stay as set and no text is written.
				if (label == null) {
					return;
				}
				int approvaledUserCount = ParticipantAndApproverCount.get("approver").intValue();
				// Zero approvers shows "you are the first to approve"; otherwise a count such as
				// "2/5", approvers over participants.
				if (approvaledUserCount == 0) {
					label.setText(
							ResManager.loadKDString("您是第一个审批的人", "ApprovalPluginNew_23", "bos-wf-formplugin", new Object[0]));
				} else {
					int yzjParticipantCount = ParticipantAndApproverCount.get("participant").intValue();
					String text = String.format(
							ResManager.loadKDString("%1$s/%2$s人已处理", "ApprovalPluginNew_59", "bos-wf-formplugin", new Object[0]),
							new Object[] { Integer.valueOf(approvaledUserCount), Integer.valueOf(yzjParticipantCount) });
					label.setText(text);
				}
			} else {
				this.getView().setVisible(Boolean.FALSE,
						new String[] { flexpanelap_cameprogresspanel, flexpanelap_subscribepanel });
			}
		} else {
			this.getView().setVisible(Boolean.FALSE,
					new String[] { flexpanelap_cameprogresspanel, flexpanelap_subscribepanel });
		}

	}

	// 截取真实数据，值的数据value：displayIds +（、）+ nodeNumber
	protected Object getRealValue(String value) {
		// Cuts a value at its last "、"; for example "101、102、" gives "101、102". A value without
		// "、" gives null.
		String realValue = null;
		int index = 0;
		if (value.contains("、")) {
			index = value.lastIndexOf('、');
			realValue = value.substring(0, index);
		}
		return realValue;
	}
	
	/**
	 * 清空输入框，切换页签及初始情况展示ListING数据
	 * 
	 * @param model             模型
	 * @param entryName         发起人界面entity分录名称
	 */
	protected void showClearEntryEntity(IDataModel model, String entryName) {
			// Clears the named entry through ApprovalPluginUtil; the model argument is not read.
			ApprovalPluginUtil.clearEntryEntity(getView(), entryName);
	}
	
	/**
	 * 审批页面设置标题
	 * @param auditType       审批任务类型
	 * @param controlName     控件名称 
	 * @param isYunzhijiaTask       是否云之家任务
	 */
	protected void setNextNodeTitle(String auditType, String controlName, Boolean isYunzhijiaTask) {
		// Sets the label above the next-node area from the decision or dialog type; an unlisted
		// type sets null text.
		Label labelap_nextnode = (Label) this.getControl(controlName);
		String title = null;
		if ("approve".equals(auditType)) { // 审核通过
			title = ResManager.loadKDString("下一步节点", "ApprovalPluginNew_5", "bos-wf-formplugin", new Object[0]);
		} else if ("reject".equals(auditType)) { // 审核不通过
			// For a YunzhijiaTask, reject reads "final result disagree, reject to".
			if (isYunzhijiaTask) {
				title = ResManager.loadKDString("最终结果不同意驳回至", "ApprovalPluginNew_7", "bos-wf-formplugin", new Object[0]);
			} else {
				title = ResManager.loadKDString("驳回至", "ApprovalPluginNew_6", "bos-wf-formplugin", new Object[0]);
			}
		} else if ("forceReject".equals(auditType)) {
			title = ResManager.loadKDString("驳回至", "ApprovalPluginNew_6", "bos-wf-formplugin", new Object[0]);
		}else if("auditType_transfer".equals(auditType)) {
			title = String.format(ResManager.loadKDString("%s意见", "ApprovalPluginNew_8", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getTransferName());
		}else if("audittype_circulation".equals(auditType)) {
			title = String.format(ResManager.loadKDString("%s内容", "ApprovalPluginNew_9", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getCirculationName());
		}else if("audittype_reminder".equals(auditType)) {
			title = String.format(ResManager.loadKDString("%s内容", "ApprovalPluginNew_10", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getUrgeName());
		}else if("audittype_coordinate".equals(auditType)) {
			title = String.format(ResManager.loadKDString("%s内容", "ApprovalPluginNew_11", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getCoordinateName());
		}else if("audittype_coordinaterp".equals(auditType)) {
			title = String.format(ResManager.loadKDString("%s意见", "ApprovalPluginNew_12", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getCoordinateName());
		}
		labelap_nextnode.setText(title);
	}



    // 提交转交
    public String showSubmitTransfer(Map<String, Object> returnData, String taskid, ILocaleString transferopinion,
                                     Boolean transferSubscribe) {
        // Transfers the task to the single user in "returnDataUserId", with the current user as
        // operator. Returns the new user's name on success and null after showing the error
        // otherwise.
        String transfererId = returnData.get("returnDataUserId").toString();
        try {
            super.getTaskService().taskTransfer(Long.parseLong(taskid), Long.parseLong(transfererId), transferopinion,
                    transferSubscribe, Long.parseLong(RequestContext.get().getUserId()), false);
            return returnData.get("returnDataUserName").toString();
        } catch (Exception e) {
            if (e instanceof WFEngineException) {
                // 显示异常信息
                this.getView().showErrorNotification(e.getMessage());
            } else {
                this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e), ResManager.loadKDString("系统异常。","ApprovalPluginNew_25", "bos-wf-formplugin"));
            }
        }
        return null;
    }

    /**
     * 组装审批记录数据
     *
     * @param parenttaskid 父任务id
     * @return List<Map < String, Object>>
     */
    protected List<Map<String, Object>> setApprovalRecordItems(Long parenttaskid) {
        // Wraps the parent task's record items in one group with decision type "wait".
        List<Map<String, Object>> approvalRecordChildren = super.getTaskService()
                .getApprovalRecordItemsByParentTaskId(parenttaskid);
        List<Map<String, Object>> approvalRecordItems = new ArrayList<Map<String, Object>>();
        Map<String, Object> approvalRecordItem = new HashMap<String, Object>();
        approvalRecordItem.put("group", parenttaskid);
        approvalRecordItem.put("groupDecisionType", "wait");
        approvalRecordItem.put("children", approvalRecordChildren);
        approvalRecordItems.add(approvalRecordItem);
        return approvalRecordItems;
    }

    /**
     * 选择人选择面板，获取分录内容
     */
    protected String getNextNodeEntryEntityText(Map<String, Object> map) {
        // Joins the node name and person text with "-" and drops the last character. For example
        // "Audit-Alice、Bob、" gives "Audit-Alice、Bob", and a node without persons gives "Audit".
        String showText = null;
        StringBuilder showTextMsg = null;
        // 下一执行人节点
        showTextMsg = new StringBuilder();
        showTextMsg.append(map.get("nextNodeText")).append('-');
        // 下一执行人
        if (!WfUtils.isEmptyString(map.get("nextDealPersonText"))) {
            showTextMsg.append(map.get("nextDealPersonText"));
        }
        showText = showTextMsg.toString().subSequence(0, showTextMsg.toString().length() - 1).toString();
        return showText;
    }

    /**
     * 获取用户自定义的移动端按钮
     */
    public List<ExtendBtn> getExtendBtns() {
        // Returns the node's custom buttons only when its button model is present and switched on;
        // otherwise null. The node must be an AuditTask.
        AuditTask auditTask = (AuditTask)getAuditTaskElements();
        BtnModel btnModel = auditTask.getBtnModel();// 用户自定义按钮模型
        if (null != btnModel) {
            boolean extendBtnsWhenMatch = btnModel.isExtendBtnsWhenMatch();
            if (extendBtnsWhenMatch) {
                return btnModel.getExtendBtns();
            }
        }
        return null;
    }

    /**
     * 点击用户自定义的按钮，
     */
    public void showExtenBtns(String operation) {
        // Runs a custom button's operation on the bill page, or on the summary bill page opened
        // for extend buttons. A qualified name such as "a.b.audit" runs "audit".
        try {
            String billPageId = getPageCache().get("billPageId");
            // 如果不存在
            if (WfUtils.isEmpty(billPageId)) {
                // Falls back to the page id cached by showMobileBillForExtendBtn; with neither id
                // an error asks for a mobile form.
                billPageId = (String)getPageCache().get("billSummmaryForExtendBtn");
                if (WfUtils.isEmpty(billPageId)) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("缺少pageID，请确保该单据或基础资料存在“移动表单”。","ApprovalPluginNew_53", "bos-wf-formplugin"));
                    return;
                }
            }
            // Runs in the auto-run scene, so data permission checks and cached warning
            // confirmations are not applied.
            Object result = invokeBillOperation(billPageId, operation.substring(operation.lastIndexOf('.') + 1), null, true);
            sendActionResultForBillOperation(result, billPageId);
        } catch (Exception e) {
            // Failures are wrapped with the operation's localized name and shown through
            // dealWithException.
            Exception bizOperationException = new WFBizOperationException(e, WFErrorCode.businessOperationError(),
                    new Object[] {
                            WfUtils.getOperationLocaleName(getPageCache().get("entitynumber"), operation)
                                    .getLocaleValue(),
                            e.getMessage() });
            dealWithException(bizOperationException, null);
        }
    }

    /**
     * 显示移动端单据，提供给用户自定义按钮使用
     */
    protected void showMobileBillForExtendBtn(TaskHandleContext context) {
        // Opens the mobile bill form in a hidden container so custom buttons on a bill summary
        // page can operate on a real bill page. The container starts hidden and the rest runs only
        // when the configuration supports extend buttons.
        getView().setVisible(false, "flex_forbillsummary");
        if (!WfConfigurationUtil.getMBillSummaryIsSupportExtendBtns()) {
            return;
        }
        String formkey = getPageCache().get("realFormKey");
        // 单据已被删除,
        if (WfUtils.isNotEmpty(formkey)
                && (formkey.endsWith("$") || formkey.contains("billSummary"))
                && context.getFlowElement() instanceof AuditTask) {
            // Applies only to summary form keys (trailing "$" or containing "billSummary") on an
            // AuditTask with enabled, non-empty custom buttons.
            AuditTask auditTask = (AuditTask)context.getFlowElement();
            BtnModel btnModel = auditTask.getBtnModel();// 用户自定义按钮模型
            if (btnModel != null && btnModel.isExtendBtnsWhenMatch() && !btnModel.getExtendBtns().isEmpty()) {
                String entitynumber = (String) getPageCache().get("entitynumber");
                String businesskey = (String) getPageCache().get("businesskey");
                // The mobile form is assumed to be the entity number plus "_mob", and it opens
                // only when such a form exists.
                String mobFormKey = entitynumber + "_mob";
                if (BillPagePluginUtil.isExistForFormId(mobFormKey)) {
                    BillShowParameter parameter = getBillShowParameter(false, businesskey, mobFormKey, entitynumber);
                    parameter.getOpenStyle().setTargetKey("flex_forbillsummary");// 停留界面
                    parameter.getOpenStyle().setShowType(ShowType.InContainer);
                    parameter.addCustPlugin("kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn");
                    // Opened in view status with the approval control plugin added and a fresh
                    // page id.
                    parameter.setPkId(WfUtils.getBusinessKeyFromEntityType(businesskey, entitynumber));
                    String pageId = UUID.randomUUID().toString();
                    parameter.setPageId(pageId);
                    showForm(parameter);
                    // The page id is cached for showExtenBtns.
                    getPageCache().put("billSummmaryForExtendBtn", pageId);

                }
            }
        }
    }

    /**
     * 提交协办任务的处理结果
     */
    public Boolean showSubmitTaskCoordinate(String taskId, ILocaleString taskCoordinateOpinion,
                                            String taskCoordinateAttachmentName) {
        // Submits the reply of a coordinate task. A task that no longer exists only shows a tip
        // and returns false.
        boolean exists = WfBOUtil.existByORM("wf_task", taskId);
        if (!exists) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前任务不存在，可能已被处理。","ApprovalPluginNew_33", "bos-wf-formplugin"));
            return false;
        }
        Boolean isSuccess = true;
        try {
            FlowElement flow = getAuditTaskElements();
            // When auto-coordinate allows field changes, the bill is saved first through
            // saveBillInfo.
            if (flow instanceof UserTask && ((UserTask)flow).getAutoCoordinateModel() != null
                    && ((UserTask)flow).getAutoCoordinateModel().isAutoCoordianteFieldModify()) {
                saveBillInfo(new HashMap<String, String>(), flow);
            }
            // The client is switched to this page's terminal way for the reply and restored in the
            // finally block.
            String client = RequestContext.get().getClient();
            RequestContext requestContext = RequestContext.get();
            requestContext.setClient(getTerminalWay());
            try {
                // A null result means attachments are still uploading, so nothing is submitted and
                // false is returned.
                List<HistoricAttachmentEntity> entities = getAttachmentInfos(taskCoordinateAttachmentName);
                if (null == entities)
                    return false;
                boolean isPC = ApprovalPluginUtil.isPCShow(getView().getFormShowParameter());
                // The signature is read from a different field on PC and on mobile.
                String signature = SignatureUtils.getSignatureFromModel(this.getView(), isPC?"signaturefield_crd": "signaturefield");
                super.getTaskService().taskCoordinateReply(Long.valueOf(Long.parseLong(taskId)),
                        taskCoordinateOpinion,entities,signature);
            } finally {
                RequestContext rc = RequestContext.get();
                rc.setClient(client);
            }
        } catch (Exception e) {
            isSuccess = false;
            if (e instanceof WFEngineException) {
                // 显示异常信息
                this.getView().showErrorNotification(e.getMessage());
            } else {
                this.getView().showErrMessage(ResManager.loadKDString("系统异常。", "ApprovalPluginNew_25","bos-wf-formplugin"),
                        WfUtils.getExceptionStacktrace(e));
            }
        }
        return isSuccess;
    }

    /**
     * 获得附件信息
     */
    protected List<HistoricAttachmentEntity> getAttachmentInfos(String attachmentKey) {
        // Turns the rows of an attachment field into attachment entities and saves the page's
        // temporary attachments. Returns null when an upload is in progress on this page; callers
        // treat null as "stop".
        String pageId = getView().getPageId();
        String uploadingAttJson = getPageCache().get("UploadingAtt" + pageId);
        String uploadingImgJson = getPageCache().get("UploadingImg:" + pageId);
        // Upload progress is tracked under "UploadingAtt" plus the page id and "UploadingImg:"
        // plus the page id.
        boolean isNotSave = WfUtils.isNotEmpty(uploadingAttJson) || WfUtils.isNotEmpty(uploadingImgJson);
        if (isNotSave) {
            getView().showErrorNotification(ResManager.loadKDString("附件上传中，请稍后再试。", "WorkflowAttachmePlugin_1", "bos-wf-formplugin"));
            return null;
        }
        // An empty field gives an empty list and saves nothing.
        DynamicObjectCollection cols = (DynamicObjectCollection) this.getModel().getValue(attachmentKey);
        if (null == cols || cols.size() == 0)
            return new ArrayList<HistoricAttachmentEntity>(0);
        List<HistoricAttachmentEntity> taskCoordinateAttachmentInfos = new ArrayList<HistoricAttachmentEntity>(
                cols.size());
        HistoricAttachmentEntity attachmentInfo = null;
        DynamicObject dynamicObject = null;
        Long attachmentId = null;
        ILocaleString attachmentName = null;
        for (DynamicObject obj : cols) {
            // Each row supplies the attachment id and, when loaded, its localized name.
            attachmentId = obj.getLong("fbasedataid_id");
            dynamicObject = (DynamicObject) obj.get("fbasedataid");
            attachmentInfo = new HistoricAttachmentEntityImpl();
            if (null != dynamicObject) {
                attachmentName = dynamicObject.getLocaleString("name");
                attachmentInfo.setName(attachmentName);
            }
            attachmentInfo.setUrlId(attachmentId);
            taskCoordinateAttachmentInfos.add(attachmentInfo);
        }
        AttachmentFieldServiceHelper.saveTempAttachments(this.getView().getPageId());
        return taskCoordinateAttachmentInfos;
    }

    /**
     * 获取协办任务处理成功的提示信息
     */
    protected String getTaskCoordinaterpSucMsg() {
        // Localized success text shown after a coordinate reply.
        return ResManager.loadKDString("协办任务处理成功。","ApprovalPluginNew_26", "bos-wf-formplugin");
    }

    /**
     * Gets the page title from a context placed in the params under "taskHandleContext"; no
     * context or no task gives an empty title.
     */
    public ILocaleString getCaptainForInitial(Map<String, Object> customParams, Boolean isPCShow) {
        Object object = customParams.get("taskHandleContext");
        if (null == object)
            return new LocaleString("");
        TaskHandleContext context = (TaskHandleContext) object;
        TaskInfo task = context.getTask();
        if (null == task)
            return new LocaleString("");
        return getCaptain(isPCShow, context);
    }

    /**
     * Uses the task's PC or mobile caption; an empty caption falls back to a generated one. PC
     * joins start name and entity name, and mobile uses the entity name, or a "bill does not
     * exist" text when the bill is missing.
     */
    protected ILocaleString getCaptain(Boolean isPCShow, TaskHandleContext context) {
        TaskInfo entity = context.getTask();
        ILocaleString captain = null;
        if (isPCShow) {
            captain = entity.getCaptionPC();
        } else {
            captain = entity.getCaptionMob();
        }
        if (null == captain || !WfUtils.isNotEmpty(captain)) {
            // 获取生成的标题
            ILocaleString entityName = entity.getEntityName();
            // PC 端标题由流程申请人和单据名称组成
            if (isPCShow) {
                return WfMultiLangUtils.getMultiLangValueCaption(entity.getStartName(), entityName);
            } else {
                if (context.getBillExist()) {// 若单据存在
                    return entityName;
                } else {
                    return WfUtils.getPromptWordLocaleString("单据不存在,可能已被删除", "WFMultiLangConstants_12",
                            "bos-wf-engine");
                }
            }
        }
        return captain;
    }

    /**
     * Reads the applicant info of a process instance from the runtime service.
     */
    public Map<String, Object> getBizApplierInfo(Long processInstanceId) {
        RuntimeService runtimeService = this.getRuntimeService();
        Map<String, Object> bizApplierInfo = runtimeService.findBizApplierInfoByProcessInstanceId(processInstanceId);
        return bizApplierInfo;
    }

    /**
     * Prepares the form before it opens: fills the caption and, when some task data is missing
     * from the parameters, looks the task up again and puts entity, control, process ids, category
     * and node key back into the parameters.
     */
    public void setPreOpenForm(PreOpenFormEventArgs e, Boolean isPCShow) {
        FormShowParameter parameter = ((FormShowParameter) e.getSource());
        Map<String, Object> customParams = parameter.getCustomParams();
        if (WfUtils.isEmptyForMap(customParams)) {
            customParams = new HashMap<String, Object>();
        }
        Object pCaption = customParams.get("pCaption");
        Object entityNumber = customParams.get("entityNumber");
        Object control = customParams.get("control");
        String caption = null;
        // 部分缓存信息为空
        if (WfUtils.isEmptyString(entityNumber) || WfUtils.isEmptyString(control)
                || WfUtils.isEmptyString(pCaption)) {
            // 重新获取上下文对象
            customParams.put("queryScene", "getCaptain");
            // The lookup runs with queryScene "getCaptain", removed again afterwards so later
            // lookups use the normal scene.
            TaskHandleContext context = getTaskInfo(customParams);
            customParams.remove("queryScene");
            // A passed "pCaption" wins; otherwise the caption is computed from the context.
            if (WfUtils.isEmptyString(pCaption)) {
                customParams.put("taskHandleContext", context);
                ILocaleString captain = getCaptainForInitial(customParams, isPCShow);
                caption = WfUtils.getLocaleValue(captain);
                customParams.remove("taskHandleContext");
            } else {
                caption = pCaption.toString();
            }
            parameter.setCaption(caption);
            if (context == null || context.getTask() == null)
                return;
            TaskInfo taskInfo = context.getTask();
            // 缓存获取不到时，重新赋值
            customParams.put("entityNumber", taskInfo.getEntityNumber());
            customParams.put("control", taskInfo.getControl());
            customParams.put("processDefinitionId", taskInfo.getProcessDefinitionId());
            customParams.put("processInstanceId", taskInfo.getProcessInstanceId());
            customParams.put("category", taskInfo.getCategory());
            customParams.put("taskdefinitionkey",taskInfo.getTaskDefinitionKey());
        }

        // With all data present, the caption is "pCaption" or empty; the app id defaults to "wf".
        if (WfUtils.isEmpty(caption)) {
            caption = WfUtils.isNotEmptyString(pCaption) ? pCaption.toString() : "";
            parameter.setCaption(caption);
        }
        if (parameter.getAppId() == null) {
            parameter.setAppId("wf");
        }
    }

    /**
     * Shows the task-deal panel from the cached flag, and within it the transfer button from its
     * own cached flag.
     */
    public void setTaskDealPanelDetail() {
        // 是否显示底部审批操作按钮（用户无任务时，不显示）
        Boolean showTaskDealPanel = Boolean.parseBoolean(getPageCache().get("showTaskDealPanel"));
        this.getView().setVisible(showTaskDealPanel, "flexpanelap3");// 是否显示处理面板
        // 是否显示转交按钮
        if (showTaskDealPanel) {
            this.getView().setVisible(Boolean.parseBoolean(getPageCache().get("btntransfer")), "btntransfer");
        }
    }

    /**
     * 移动端提交审批数据
     */
    public void showSubmitDataForMob(IFormView view, ILocaleString approvalMsg) {
        // Submits from a mobile decision page opened by the approval page: copies task data from
        // the page parameters into this page's cache so submitData can read it, checks sensitive
        // fields and bill loading, then submits.
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        String checkedValue = params.get("decision").toString();
        // 用于判断是用pc处理的还是用移动端处理的
        String isPCShow = (String) params.get("isPCShow");
        // Task id, execution id, business key and client flag are cached from the parameters.
        getPageCache().put("taskid", (String) params.get("taskid"));
        getPageCache().put("executionid", (String) params.get("executionid"));
        getPageCache().put("businesskey", (String) params.get("businesskey"));
        getPageCache().put("isPCShow", isPCShow);
        Object realFormKey = params.get("realFormKey");
        if (null != realFormKey) {
            getPageCache().put("realFormKey", realFormKey.toString());
        }
        boolean subscribeSign = false;
        Boolean.valueOf(Boolean.parseBoolean(params.get("isBackToBackVote").toString()));
        Boolean isYunzhijiaTask = Boolean.parseBoolean(params.get("isYunzhijiaTask").toString());
        // The node type names which sensitive field settings apply; a changed sensitive field
        // shows a form and stops the submission.
        String nodeType = isYunzhijiaTask ? "YunzhijiaTask" : "AuditTask";// 用于查询敏感字段
        // 敏感字段有变更时弹出提示表单
        if (ApprovalPluginUtil.senstiveFieldChangeShowForm(this.getView(), this, this.getTaskService(),
                getAuditType(checkedValue), "mob", nodeType)) {
            return;
        }

        // 判断页面是否加载完毕
        String billLoadingNotEnded = getPageCache().get("billLoadingNotEnded");
        // While the bill page is still loading, submission is refused with a 3-second tip.
        if (WfUtils.isNotEmpty(billLoadingNotEnded)) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前页面未加载结束，请稍后提交。","ApprovalPagePluginNew_39", "bos-wf-formplugin"),
                    3000);
            return;
        }

        // The next-node data cached for this page is passed as the data items; subscribing is not
        // requested here.
        JSONObject arg = showSubmitApprovalData(approvalMsg, subscribeSign, view.getPageId(), checkedValue,
                getPageCache().get("dataItems"));
        arg.put("isPCShow", isPCShow);
        // 审批意见是否必输
        arg.put("mustInputForApprovalMsg", Boolean.valueOf(
                ApprovalPluginUtil.isMustInputForApprovalMsg(this.getView(), "textareafield_msg")));
        // A successful submission opens the mobile success page.
        Boolean isSubmitSuccess = submitData(arg);
        if (isSubmitSuccess) {
            String preTitle = ResManager.loadKDString("操作","ApprovalPluginNew_29", "bos-wf-formplugin");
            ApprovalPluginUtil.showApprovalMobSuccessPage(preTitle, null, view);
        }
    }


	/**
     * <p>Description: 初始化单据页面缓存</p>
     *
     * @param   params  参数列表
     */
    protected void setPageCacheData(Map<String, Object> params) {
        // Copies the listed parameters into the page cache as strings, skipping any that are null;
        // nothing is written when none are present.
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
        // Returns the ids chosen in the focused row, minus any in the black list. The raw chosen
        // ids are also cached under "selectedPersonValueForCurrent". No focused row or no ids
        // gives null.
        List<Object> selectedPersonValueForCurrentFinal = new ArrayList<>();
        List<Object> selectedPersonValueForCurrent = null;
        DynamicObject object = getSelectRowData(entryEntityName);
        if (null != object) {
            String nextNodeValue = object.get(textFieldName).toString();
            // For example "101、102、_and_node2" gives "101、102、", split into "101" and "102".
            String nextDealPersonNumber = nextNodeValue.split("_and_")[0];
            if (WfUtils.isNotEmpty(nextDealPersonNumber)) {
                String[] selectedPersonValues = nextDealPersonNumber.split("、");
                Object[] params = Arrays.copyOf(selectedPersonValues, selectedPersonValues.length);
                selectedPersonValueForCurrent = Arrays.asList(params);

                getPageCache().put("selectedPersonValueForCurrent",
                        SerializationUtils.toJsonString(selectedPersonValueForCurrent));

                // Without a black list every id is kept as a Long.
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
                            // Black-list entries are compared as Longs; a null entry never
                            // matches.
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
        // Lists are cached per node, with the node key from "currenttaskdefinitionkey" appended.
        List blackList = (List) WfUtils.transferToTypeValueFromStringValue(
                getPageCache().get("btnAllowNextPerson_blackList_list" + taskdefinitionkey),
                List.class);
        // Persons chosen now come first, then required persons; duplicates are removed keeping the
        // first place.
        List<Object> selectedPersonValueForCurrent =
                getCurrentSelectedPersonValue(entryEntityName, textFieldName, blackList);
        if (WfUtils.isNotEmptyForCollection(selectedPersonValueForCurrent)) {
            selectedPersonValuesForFinal.addAll(selectedPersonValueForCurrent);
        }

        // 获取当前必选的用户ID集合
        List requiredPerson = (List) WfUtils.transferToTypeValueFromStringValue(
                getPageCache().get("btnAllowNextPerson_allow_required_list" + taskdefinitionkey),
                List.class);
        // Required persons are filtered by the same black list and cached per node when any
        // remain.
        List<Object> selectedPersonValueForRequired = ParticipantRangeUtil.getRequiredSelectedPersonValues(blackList,
                taskdefinitionkey, requiredPerson);
        if (WfUtils.isNotEmptyForCollection(selectedPersonValueForRequired)) {
            getPageCache().put("selectedPersonValueForRequired" + taskdefinitionkey,
                    SerializationUtils.toJsonString(selectedPersonValueForRequired));
            selectedPersonValuesForFinal.addAll(selectedPersonValueForRequired);
        }
        return selectedPersonValuesForFinal.stream().distinct().collect(Collectors.toList());
    }

    /**
     * <p>Description: 在选择完参与人后获取提示信息</p>
     *
     * @param   returnDataList 用户信息
     * @return  提示信息
     */
    public String getTipsForModifyPerson(List<Map<String, Object>> returnDataList) {
        // Returns a warning when required persons were removed from the chosen list, and an empty
        // text otherwise, including when no required list applies.
        String tips = "";
        int requiredNum = 0;
        String taskdefinitionkey = getPageCache().get("currenttaskdefinitionkey");
        String isShowRequiredPerson = getPageCache().get("isShowRequiredPerson" + taskdefinitionkey);

        if (WfUtils.isNotEmpty(isShowRequiredPerson) && Boolean.parseBoolean(isShowRequiredPerson)) {
            List requiredPerson = (List) WfUtils.transferToTypeValueFromStringValue(getPageCache()
                    .get("btnAllowNextPerson_allow_required_list" + taskdefinitionkey), List.class);
            if (null == requiredPerson || 0 == requiredPerson.size()) {
                return tips;
            } else {
                // 判断必选人员是否被选中
                for (Object value : requiredPerson) {
                    // Counts how many required ids appear among the returned ids.
                    for (Map<String, Object> map : returnDataList) {
                        if (value.toString().equals(map.get("returnDataUserId").toString())) {
                            requiredNum++;
                        }
                    }
                }
                // 未全部选中
                List<String> names = new ArrayList<>(requiredNum);
                // For example required [7, 9] with only 7 returned gives a count of 1, so the
                // warning lists the names of all required persons.
                if (requiredNum != requiredPerson.size()) {
                    // 查询必选人员姓名
                    Map<String, Object> userInfo = null;
                    for (Object value : requiredPerson) {
                        // Required ids are read as Integers from the cached list.
                        userInfo = UserServiceHelper.getUserInfoByID(((Integer) value).longValue());
                        names.add(userInfo.get("name") + "");
                    }
                    String join = Joiner.on(",").join(names);
                    tips = ResManager.loadKDString("“%s”为必选人员，不可删除，请重新选择。",
                            "ApprovalPluginNew_31", "bos-wf-formplugin", new Object[0]);
                    tips = String.format(tips, join);
                }
            }
        }
        return tips;
    }

    /**
     * Extension point for filters; this class returns null.
     */
    public List<QFilter> getFilterForPlugin() {
         return null;
    }

     /**
      * Decides whether Yunzhijia features are hidden. A page opened by URL outside the message
      * center shows them for apptype "yunzhijiaup" or when "fromyzj" is true; other pages hide
      * them for apptype "dd", "wxqyh" or "wl".
      */
     protected boolean isHideYzj() {
        boolean isShowByURL = Boolean.parseBoolean(getPageCache().get("isShowByURL"));
        this.logger.info("isHideYzj isShowByURL:" + isShowByURL);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
         this.logger.info("isHideYzj customParams:" + customParams);
        if (isShowByURL && !"wf_msg_center".equals(getView().getFormShowParameter().getParentFormId())) {
            Object appType = customParams.get("apptype");
            if (appType != null && "yunzhijiaup".equalsIgnoreCase((String)appType)) {
                this.logger.info("isHideYzj yzjup");
                return Boolean.FALSE;
            }
            Object fromYzj = customParams.get("fromyzj");
             this.logger.info("isHideYzj fromYzj:" + fromYzj);
            return WfUtils.isEmptyString(fromYzj) || !Boolean.parseBoolean(fromYzj.toString());
        } else {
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

    /**
     * True only when the params hold apptype "dd".
     */
    protected boolean isFromDingDing(Map<String, Object> customParams){
        if (WfUtils.isNotEmptyForMap(customParams)) {
            Object appType = customParams.get("apptype");
            return WfUtils.isNotEmptyString(appType) && "dd".equals(appType);
        }
        return false;
    }

    /**
     * Shows the view mode after an operation, unless closeType is "closeWin", for "ado" = "view",
     * apptype "wl" or type "dynApply".
     */
    public boolean isShowPageForView() {
        // 要求关闭窗口时不以查看模式显示
        if(isExpectValueFromParams("closeType","closeWin")){
            return false;
        }
        return showViewAfterDoOperation() || isFromWeLink() || isFromDynApply();
    }

    /**
     * True only when the "type" parameter is "dynApply".
     */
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
        // True only when apptype is "wxqyh".
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (WfUtils.isNotEmptyForMap(customParams)) {
            Object appType = customParams.get("apptype");
            return WfUtils.isNotEmptyString(appType) && "wxqyh".equals(appType);
        }
        return false;
    }

    /**
     * False only when "fromyzj" is true; missing params count as not from Yunzhijia.
     */
    public boolean isNotFromYZJ() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object fromyzj;
        if (WfUtils.isNotEmptyForMap(customParams)) {
            fromyzj = customParams.get("fromyzj");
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
        // Reloads this page in view mode: the show parameter is marked view-only and, unless it is
        // a "dynApply" page, typed "handled", then new data is created and the view refreshed so
        // setup runs again with those flags.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        parameter.setCustomParam("onlyView", Boolean.TRUE);
        parameter.setCustomParam("mToolBarButtonsName", mToolBarButtonsName);
        parameter.setCustomParam("showPageForView", true);
        if (!"dynApply".equals(parameter.getCustomParam("type"))) {
            parameter.setCustomParam("type", "handled");// 设置已处理标识
        }
        this.getModel().createNewData();
        this.getView().updateView();
    }

    /**
     * 是否隐藏撤回，从钉钉或微信企业号过来的不显示
     */
    public boolean isHideWidthdraw() {
        // Withdraw is hidden for apptype "dd" and "wxqyh".
        return isFromDingDing() || isFromWxqyh();
    }

    /**
     * Opens the flowchart of the cached process instance on mobile.
     */
    protected void showViewFlowChartFunc() {
        ViewFlowchartUtil.viewFlowChartOnMobile(getView(), getPageCache().get("processInstanceId"));
    }

    /**
     * Opens the flowchart with the extra flag that shows pre-computed steps.
     */
    protected void showViewPreComputatorFunc() {
        ViewFlowchartUtil.viewFlowChartOnMobile(getView(), getPageCache().get("processInstanceId"), true);
    }

    /**
     * Starts a discussion group through the approval record control with the given open ids,
     * without the current user's. The caller's list is changed in place.
     */
    protected void showDiscussFunc(List openIds, String groupName, String controlName) {
        LinkedHashMap param = this.getParameterForYzjChat(false);
        if (0 != openIds.size()) {
            openIds.remove(RequestContext.get().getUserOpenId());
        }
        String userOpenId = RequestContext.get().getUserOpenId();
        param.put("openIds", openIds);
        param.put("groupName", groupName);

        // The group key is the parent task id for a Yunzhijia task, otherwise the process instance
        // id.
        StringBuilder businessKeyForGroup = new StringBuilder();
        Boolean isYunzhijiaTask = Boolean.valueOf(getPageCache().get("isYunzhijiaTask"));
        if (isYunzhijiaTask) {
            businessKeyForGroup = businessKeyForGroup.append(getPageCache().get("parenttaskid"));
        } else {
            businessKeyForGroup = businessKeyForGroup.append(getPageCache().get("processInstanceId"));
            // For other tasks, the current user's open id and a hex hash of the sorted ids are
            // appended, so the same user and participants get the same key; for example instance
            // 55, user "u1" and a hash of "1a2b" give "55u11a2b".
            if (StringUtils.isNotBlank(userOpenId) && openIds.size() > 0) {
                Collections.sort(openIds);
                String hexString = Integer.toHexString(Objects.hash(openIds.toArray()));
                businessKeyForGroup.append(userOpenId).append(hexString);
            }
        }

        param.put("businessKey", businessKeyForGroup);
        param.put("assignGroupOwner", Boolean.FALSE);
        // clickScene 标记点击所在的界面
        param.put("clickScene", getPageCache().get("clickScene"));
        ApprovalRecord approvalRecord = (ApprovalRecord) getControl(controlName);

        Map<String, Object> parameters = new HashMap<>();
        // The control is told this is not PC before the click is sent.
        parameters.put("isPC", "false");
        approvalRecord.setParameters(parameters);

        logger.debug(String.format("showDiscussFunc param [%s]", SerializationUtils.toJsonString(param)));
        approvalRecord.itemClick(param);
    }

    /**
     * Builds the chat share parameters: content is the subject (PC or mobile) or a "bill number"
     * text, and the title is "start name's entity name" or just the entity name.
     */
    protected LinkedHashMap<String, Object> getParameterForYzjChat(boolean isPC) {
        String content = null;
        if (isPC) {
            content = getPageCache().get("subject");
        } else {
            content = getPageCache().get("subjectformob");
        }
        if(WfUtils.isEmpty(content)) {
            content = String.format(ResManager.loadKDString("单据编码：%s","ApprovalPluginNew_42",
                                    "bos-wf-formplugin", new Object[0]),
                                            getPageCache().get("BILLNO"));
        }
        String title = null;
        String entityName = getPageCache().get("entityname");
        String startName = getPageCache().get("startName");
        // A start name stored as the text "null" is treated as missing.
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
        // The web page link for the task comes from the task service.
        parameters.put("webpageUrl", getTaskService().getWebPageUrlByTaskId(Long.valueOf(getPageCache().get("taskid")),
                getPageCache().get("processingMobilePage")));

        String lightAppId = "";

        // The light app id is read from the "yunzhijia" configuration when enabled, else from
        // "yunzhijiaeco", and sent encoded when non-empty.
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

 
	/**
	 * Opens a bill summary form in the target container. The summary number is the form key
	 * without its last character, and the bill is loaded through the summary's "billtype_id". A
	 * missing summary or bill shows an error and opens nothing.
	 */
	protected void showBillPageForSummary(String formkey, String businesskey, TaskInfo task, TaskHandleContext context,
			Boolean isPCShow, String targetKey) {
		UserTask flowElement = context.getFlowElement();
		String type = context.getType();
		String billSummaryNumber = formkey.substring(0, formkey.length() - 1);
		MobileFormShowParameter showParameter = new MobileFormShowParameter();
		showParameter.setFormId(billSummaryNumber);
		showParameter.setCustomParam("billid", businesskey);

		QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
		DynamicObject dynamicObject = null;
		// Load failures are logged and end up in the not-found error below.
		try {
			dynamicObject = BusinessDataServiceHelper.loadSingle(
					"wf_mbillsummary_cfg",
					"defaultrows,defaultdatarows,billtype,entryentity.fieldid,"
							+ "entryentity.fieldkey,entryentity.fieldname,entryentity.fieldtype,entryentity.isheadfield,"
							+ "entryentity.isdefaultshow,entryentity.entrylocation,entryentity.entrylocationid,"
							+ "entryentity.entrylocationname,entryentity.editable,entryentity.fieldpercent,"
							+ "entryentity.fontcolor,entryentity.fontsize",
					new QFilter[] { qfilter });
		} catch (Exception e) {
			logger.info(String.format("billsummery %s is not exist", billSummaryNumber));
		}
		if (dynamicObject == null) {
			getView().showErrorNotification(
					String.format(
							ResManager.loadKDString("单据摘要“%s”不存在，请联系管理员。",
									"ApprovalPluginNew_158", "bos-wf-formplugin",
									new Object[0]),
							billSummaryNumber));
			return;
		}
		String formNumber = dynamicObject.getString("billtype_id");
		DynamicObject billInfo = null;
		try {
			billInfo = BusinessDataServiceHelper.loadSingle(businesskey, formNumber);
		} catch (Exception e) {
			logger.info(String.format("bill %s is not exist", businesskey));
		}
		if (billInfo == null) {
			getView().showErrorNotification(String.format(
					ResManager.loadKDString("单据“%s”不存在，请联系管理员。",
							"ApprovalPluginNew_159", "bos-wf-formplugin",
							new Object[0]),
					businesskey));
			return;
		}
		// The form receives the bill as JSON, its configured fields, row settings, applicant and
		// the fields this node hides.
		showParameter.setCustomParam("dynamicObjectInfo",
				DynamicObjectJsonSerializer.convertDynamicObjectToJson(billInfo));
		showParameter.setCustomParam("billtype", formNumber);
		showParameter.setCustomParam("configfields", dynamicObject.get("entryentity"));
		showParameter.setCustomParam("defaultrows", dynamicObject.get("defaultrows"));
		showParameter.setCustomParam("defaultdatarows", dynamicObject.get("defaultdatarows"));
		showParameter.setCustomParam("applier", task.getStarterId());
		showParameter.setCustomParam("billsummaryid", dynamicObject.get("id"));
		showParameter.setCustomParam("billsummarynumber", billSummaryNumber);
		showParameter.setCustomParam("disvisblenumber", this.getDisVisbleNumbersForBill(flowElement, isPCShow));
		showParameter.setCustomParam("appliername", task.getStartName().getLocaleValue());
		showParameter.setCustomParam("type", type);
		showParameter.setCustomParam("SOURCE", "WF");
		showParameter.getOpenStyle().setTargetKey(targetKey);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.setAppId(BizAppServiceHelp.getAppIdByFormNum(formNumber));
		// The summary is editable only for "toHandle" tasks whose configuration allows editing.
		if ("toHandle".equals(type) && WFBillSummaryUtil.editable(dynamicObject)) {
			showParameter.setStatus(OperationStatus.EDIT);
			// 自协调任务只能查看
			if (context.getTaskCoordinate() && (flowElement.getAutoCoordinateModel() == null || !flowElement.getAutoCoordinateModel().isAutoCoordianteFieldModify())) {
				// Coordinate tasks stay view-only unless auto-coordinate allows field changes.
				showParameter.setStatus(OperationStatus.VIEW);
				showParameter.setCustomParam("type", "handled");
			}
		} else {
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.setCustomParam("type", "handled");
		}
		// 任务挂起，卡片只能查看
		if (!ManagementConstants.ACTIVE.getStateCode().equals(getPageCache().get("SUSPENSIONSTATE"))) {
			// A suspended task shows the summary view-only whatever was decided above.
			showParameter.setCustomParam("type", "handled");
			showParameter.setStatus(OperationStatus.VIEW);
		}
		String pageId = UUID.randomUUID().toString();
		// The page id is cached as "pageid", which initBillSummaryBillInfo uses to read the edited
		// values back.
		getPageCache().put("pageid", pageId);
		showParameter.setPageId(pageId);
		showForm(showParameter);
	}
	
	/**
	 * Caches the node's business identify key and, for an AuditTask, its advanced scheme numbers;
	 * a null node adds nothing.
	 */
	private void setPageCacheInfoFlowElement(final UserTask element,final Map<String,String> cacheMap) {
		if(null == element) {
			return;
		}
		final String bizIdentifyKey=element.getBizIdentifyKey();
		if(WfUtils.isNotEmpty(bizIdentifyKey)) {
			cacheMap.put("bizIdentifyKey",bizIdentifyKey);
		}
		//高级模板
		if(element instanceof AuditTask) {
			// Advanced scheme numbers exist only on AuditTask nodes.
			final AuditTask task=(AuditTask) element;
			setPageCacheForAdvAppScheme(task,cacheMap);
		}
	}
	
   
	/**
	 * Opens the mobile add-sign dialog. The next-node cache is marked unusable first, so the next
	 * getNextNodeData recomputes even if the suspended check stops here.
	 */
	protected void showAddSignPageMobile() {
		getPageCache().put("auditCacheUnUsable", "true");
		String taskId = getPageCache().get("taskid");
		// 挂起任务不能加签
		if (TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
			// Suspended tasks cannot add signers.
			getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能加签，请稍后再试或联系管理员解决。", "ApprovalPluginNew_63", "bos-wf-formplugin", new Object[] {}));
			return;
		}
		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setCaption(WFMultiLangConstants.getTitleAddSign());
		parameter.setFormId("wf_addsignmobile");
		parameter.setCustomParam("device", "mobile");
		parameter.setCustomParam("taskid", taskId);
		parameter.setCustomParam("processInstanceId", getPageCache().get("processInstanceId"));
		// The dialog reports back through "showAddSignPageCallBack".
		parameter.setCloseCallBack(new CloseCallBack(this,"showAddSignPageCallBack"));
		showForm(parameter);
	}
	
	/**
	 * Opens the review discussion with the open ids from the parent task's records, cached under
	 * "approvalRecordOpenIdsForReview" after the first load.
	 */
	protected void showReviewDiscussFunc() {
		List openIds = null;
		final String pagecache = getPageCache().get("approvalRecordOpenIdsForReview");
		if (WfUtils.isNotEmpty(pagecache)) {
			openIds = SerializationUtils.fromJsonString(pagecache, List.class);
		} else {
			final Long parenttaskid = WfUtils.normalizeId(getPageCache().get("parenttaskid"));
			openIds = ApprovalPluginUtil.getOpenIdsForApprovalRecordReview(super.getTaskService(), parenttaskid);
			if (WfUtils.isNotEmptyForCollection(openIds)) {
				getPageCache().put("approvalRecordOpenIdsForReview", SerializationUtils.toJsonString(openIds));
			}
		}
		// The click scene tells the discussion which page started it.
		getPageCache().put("clickScene", "yzj");
		showDiscussFunc(openIds, ResManager.loadKDString("会审讨论", "ApprovalPluginNew_46", "bos-wf-formplugin", new Object[] {}), "approvalrecordap");
	}

	/**
	 * Opens a group discussion with the open ids from the approval records, reusing the copy
	 * showApprovalRecord cached.
	 */
	protected void showGroupDiscussFunc() {
		List openIds = null;
		final String pagecache = getPageCache().get("approvalRecordItems");
		if (WfUtils.isNotEmpty(pagecache)) {
			openIds = SerializationUtils.fromJsonString(pagecache, List.class);
		} else {
			final Long processInstanceId = WfUtils.normalizeId(super.getPageCache().get("processInstanceId"));
			final String businesskey = super.getPageCache().get("businesskey");
			final String curTaskId = getPageCache().get("taskid");
			openIds = ApprovalPluginUtil.getOpenIdsForApprovalRecord(super.getTaskService(), processInstanceId, businesskey, curTaskId, Boolean.FALSE);
			if (WfUtils.isNotEmptyForCollection(openIds)) {
				getPageCache().put("approvalRecordItems", SerializationUtils.toJsonString(openIds));
			}
		}
		// The scene "moreChat" marks a discussion started from the more-chat entry.
		getPageCache().put("clickScene", "moreChat");
		showDiscussFunc(openIds, "", "approvalrecordap");
	}
	
	/**
	 * Checks that the current user takes part in the task as participant or coordinator; a tip is
	 * shown on failure when asked.
	 */
	protected boolean canDoOperation(String entityName, boolean isShowTips) {
		boolean isParticipant = false;
		final String taskId = getPageCache().get("taskid");
		isParticipant = CoordinateRecordUtil.isParticipant(WfUtils.isEmpty(taskId) ? null : Long.valueOf(taskId), RequestContext.get().getUserId(),
				new String[] { "participant", "coordinate" }, entityName);
		if (!isParticipant && isShowTips) {
			getView().showTipNotification(WFMultiLangConstants.getIsNotTaskParticipant());
		}
		return isParticipant;
	}
	
	/**
	 * Returns true, with a tip, when the task control asks to verify or add signatures, which this
	 * page does not support.
	 */
	protected boolean needDoSign() {
		final boolean verifySign = SignServiceUtil.isControlSetting(getView().getPageCache().get("taskcontrol"), "dataSignedVerify");
		final boolean sign = SignServiceUtil.isControlSetting(getView().getPageCache().get("taskcontrol"), "dataSignedAdd");
		if (!verifySign && !sign) {
			return false;
		} else {
			getView().showTipNotification(WFMultiLangConstants.getNotSupportSign());
			return true;
		}
	}
	
	/**
	 * True only when the "ado" parameter is "view".
	 */
	protected boolean showViewAfterDoOperation() {
		final Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		if (WfUtils.isNotEmptyForMap(customParams)) {
			final Object appType = customParams.get("ado");
			return WfUtils.isNotEmptyString(appType) && "view".equals(appType);
		} else {
			return false;
		}
	}
	protected boolean isFromWeLink() {
		return isExpectValueFromParams("apptype", "wl");
	}
	
	/**
	 * Compares one custom parameter of this form with an expected value through
	 * ApprovalPluginUtil.
	 */
	protected boolean isExpectValueFromParams(final String customParamKey,final String expectValue) {
		return ApprovalPluginUtil.isExpectValueFromParams(getView().getFormShowParameter().getCustomParams(),customParamKey,expectValue);
	  }
	
	/**
	 * Discussion shows when "yunzhijia" or "yunzhijiaup" is enabled; with only "yunzhijiaeco" it
	 * shows just for users whose "eid" equals the configured main eid.
	 */
	protected Boolean isHideDiscuess() {
		boolean hideDiscuss = true;
		if ((WfConfigurationUtil.isEnabled("yunzhijia")) || (WfConfigurationUtil.isEnabled("yunzhijiaup"))) {
			hideDiscuss = false;
		} else if (WfConfigurationUtil.isEnabled("yunzhijiaeco")) {
			final String ecoMainEid = WfConfigurationUtil.getEcoMainEid("yunzhijiaeco", "flowassist", null);
			logger.info("isHideDiscuess ecoMainEid:" + ecoMainEid);
			if ((null != ecoMainEid) && WfUtils.isNotEmpty(ecoMainEid)) {
				// The user's eid is read from the cached user record of the current user.
				DynamicObject userDynObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(RequestContext.get().getUserId()), "bos_user","id,eid");
				if (null != userDynObj) {
					final Object eidObj = userDynObj.get("eid");
					logger.info("isHideDiscuess eidObj:" + eidObj);
					if ((null != eidObj) && ecoMainEid.equals(eidObj.toString())) {
						hideDiscuss = false;
					}
				}
			}
		}
		logger.info("isHideDiscuess hideDiscuss:" + hideDiscuss);
		return hideDiscuss;
	
	}
	/**
	 * Caches the numbers of the node's advanced schemes, for example "S1,S2", when the scheme
	 * model is switched on; null schemes are skipped.
	 */
	private void setPageCacheForAdvAppScheme(final AuditTask task,final Map<String,String> cacheMap) {
		if(null != task) {
			final AdvAppSchemeModel advAppSchemeModel=task.getAdvAppSchemeModel();
			if(null != advAppSchemeModel && advAppSchemeModel.isAdvAppSchemeWhenMatch()) {
				final List<AdvAppScheme> advAppSchemes=advAppSchemeModel.getAdvAppSchemes();
				if(null != advAppSchemes && !advAppSchemes.isEmpty()) {
					StringBuilder advAppSchemeSb=new StringBuilder();
					for(AdvAppScheme advAppScheme:advAppSchemes) {
						if(null != advAppScheme) {
							advAppSchemeSb.append(advAppScheme.getSchemeNumber()).append(",");
						}
					}
					if(null != advAppSchemeSb && WfUtils.isNotEmptyString(advAppSchemeSb)) {
						// The trailing comma is cut before caching.
						cacheMap.put("schemeNumber",advAppSchemeSb.substring(0,advAppSchemeSb.length()-1));
					}
				}
			}
		}
	}
	
	/**
	 * Keeps only the reject targets the process has already passed through. With the configuration
	 * off, or a null list, the list is returned as a copy.
	 */
	protected List<Map<String, Object>> filterUnFlowThrough(List<Map<String, Object>> list, Long procId) {
		List<Map<String, Object>> nodeList=new ArrayList<>();
		//开启过滤未流转节点
		if(list!=null && !list.isEmpty() && WfConfigurationUtil.isIgnoreNoThroughNode()){
			// A single entry without a node id is returned unchanged.
			if(list.size() == 1 && list.get(0).get("nextNodeValue") == null){
				//结束节点
				return list;
			}
			Map<String, Object> data = null;
			// Targets in the parent process are checked against the parent process history.
			String processInstId = getProcessInstanceIdByNextNodeMap(list.get(0), procId);
			if(WfUtils.isNotEmpty(processInstId)) {
				procId = Long.parseLong(processInstId);
			}
			List<HistoricActivityInstanceEntity> entities = getHistoryService().getHistoricActivityByProcessInstanceId(procId);
			int len = list.size();
			int length = 0;
			// A target is kept when any history activity has its node id.
			for(int i = 0; i < len; i++) {
				data = list.get(i);
				String nextNodeId = (String) data.get("nextNodeValue");
				length = entities.size();
				for(int j = 0; j < length; j++) {
					if(nextNodeId.equals(entities.get(j).getActivityId())) {
						nodeList.add(data);
						break;
					}
				}
			}
			// When none match, one placeholder entry asks the user to set reject-back nodes.
			if(nodeList.isEmpty()) {
				LinkedHashMap<String, Object> map = new LinkedHashMap<>();
				map.put("nextNodeValue", null);
				map.put("nextDealPersonValueSb", "");
				map.put("nextNodeType",null);
				map.put("nextDealPersonText", "");
				map.put("isEndEvent", false);
				map.put("nextNodeText", ResManager.loadKDString("请设置“可驳回节点”。","ApprovalPluginNew_50","bos-wf-formplugin", new Object[0]));
				map.put("avatar", "");
				nodeList.add(map);
			}
			// The result is also stored as the "rejectNode" parameter and the show parameter
			// cached again.
			getView().getFormShowParameter().getCustomParams().put("rejectNode", nodeList);
			getView().cacheFormShowParameter();
		}else if(list!=null) {
		    nodeList.addAll(list);
		}
		return nodeList;
		
	}
	
	/**
	 * Uses the parent process instance id when the entry rejects to the parent process; otherwise
	 * the given id, or the cached one when null.
	 */
	protected String getProcessInstanceIdByNextNodeMap(final Map<String, Object> nextNodeRejectMap,final Object processInstanceId) {
		if(null != nextNodeRejectMap) {
			final Object isRejectToParentProcess = nextNodeRejectMap.get("isRejectToParentProcess");
			final Object parentProcessInstanceId = nextNodeRejectMap.get("parentProcessInstanceId");
			if(Boolean.TRUE.equals(isRejectToParentProcess) && null != parentProcessInstanceId) {
				return String.valueOf(parentProcessInstanceId);
			}
		}
		return (null==processInstanceId)?getPageCache().get("processInstanceId"):String.valueOf(processInstanceId);
	}
	/**
	 * 判断指定节点是否允许无参与人
	 * @param taskdefinitionkey
	 * @return
	 */
	private boolean allowNoneParticipant(String taskdefinitionkey){
		// Returns whether a next node allows having no participants; a missing node or participant
		// model gives false.
		Long processDefinitionId=WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
		Long processInstanceId=WfUtils.normalizeId(getPageCache().get("processInstanceId"));
		final UserTask nextUserTaskEle= ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId, taskdefinitionkey, null);
		if(null != nextUserTaskEle) {
		  final ParticipatantModel participant=nextUserTaskEle.getParticipant();
		  if(null !=participant) {
			 return participant.isAllowNoneParticipant();
		  }
		}
		return false;
	 }
	
	
	
	/**
	 * 根据指定下一节点处理人的方式是否能允许审批
	 * @param allowNextPersonSettingModel
	 * @param isParticipantEmpty
	 * @return
	 */
    protected boolean isAllowNextPerson(final AllowNextPersonSettingModel allowNextPersonSettingModel,final boolean isParticipantEmpty) {
		// Decides whether approval may go on given whether the next persons are empty. The cached
		// way wins over the model; way "empty" with persons present gives false. Without a cached
		// way or a model, false; a model without a setting gives true.
		boolean isAllowNextPerson = true;
		String way=getPageCache().get("allowNextPersonWayAssign");
		if(WfUtils.isNotEmpty(way)) {
			if(!isParticipantEmpty && "empty".equals(way)) {
			  isAllowNextPerson=false;
			}
		}else if(null != allowNextPersonSettingModel) {
			AllowNextPersonSetting allowNextPersonSetting=allowNextPersonSettingModel.getAllowNextPersonSetting();
			if(null != allowNextPersonSetting) {
				way=allowNextPersonSetting.getAllowNextPersonWayAssign();
				// The way read from the model is cached so later calls skip the model.
				getPageCache().put("allowNextPersonWayAssign",way);
				if(!isParticipantEmpty && "empty".equals(way)) {
					isAllowNextPerson=false;
			    }	
		    }
		}else {
			isAllowNextPerson = false;
		}
		return isAllowNextPerson;
	}
	
    /**
     * Finds the localized name of a decision in the cached decision list by number; returns null
     * when the number or the list is missing or nothing matches.
     */
    private Object getAuditNameByNumber(String auditNumber) {
		Map<String, Object> decisionsInfoMap=
				(Map) SerializationUtils.fromJsonString(getPageCache().get("decisionsInfoMap"),Map.class);
		List<Map<String,Object>> items=(List)decisionsInfoMap.get("decisionList");
		if(WfUtils.isNotEmptyForCollection(items)) {
			for(Map<String,Object> map : items) {
				if(null != map) {
					Set<Map.Entry<String, Object>> entrySet=map.entrySet();
					if(null != entrySet) {
						Iterator<Map.Entry<String, Object>> ite=entrySet.iterator();
						if(null != ite) {
							while(ite.hasNext()) {
								Map.Entry<String, Object> entry=ite.next();
								// setApprovalDecisionsByInit stored each option's number as a key
								// of its map, pointing at the localized name.
								if(null != entry && null != auditNumber && auditNumber.equals(entry.getKey())) {
									return entry.getValue();
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
    
    
    /**
     * Adds a default color to the map only when the page cache has none for the key.
     */
    protected void getCacheMapForColor(final String colorKey,final String defaultColor,final Map<String,String> cacheMap) {
    	if(WfUtils.isEmpty(getPageCache().get(colorKey))){
    		cacheMap.put(colorKey,defaultColor);
    	}
    }
    
    
    
    
	/**
	 * Loads the participant range of a next node into the cache once per node. The current node
	 * key is cached on every call.
	 */
	protected void setPageCacheForPersonRange(String taskdefinitionkey) {
		// 指定下一节点处理人时获取下一任务处理人
		if(null !=taskdefinitionkey) {
			Map<String,String> cacheMap=new HashMap<String,String>();
			String loadPageCacheForPersonRange=getPageCache().get("loadPageCacheForPersonRange"+taskdefinitionkey);
			cacheMap.put("currenttaskdefinitionkey", taskdefinitionkey);
		    // A node already loaded, flagged "true", skips the range lookup.
		    if(WfUtils.isEmpty(loadPageCacheForPersonRange) || !Boolean.parseBoolean(loadPageCacheForPersonRange)) {
				Long processDefinitionId=Long.parseLong(getPageCache().get("processDefinitionId"));
				Long processInstanceId=Long.parseLong(getPageCache().get("processInstanceId"));
				UserTask element = ParticipantRangeUtil.
						getFlowElement(processDefinitionId, processInstanceId, taskdefinitionkey, null);
				VariableScope taskExecution=getTaskService().getTaskExecutionById(Long.parseLong(getPageCache().get("taskid")));
				if(null != taskExecution) {
					// The range rules come from the node and the task's execution; no execution
					// means no rules are cached.
					cacheMap.putAll(ParticipantRangeUtil.setPageCacheForAllowNextPerson(element,taskExecution,taskdefinitionkey,getPageCache().get("businesskey")));
				}
				cacheMap.put("loadPageCacheForPersonRange"+taskdefinitionkey, "true");
		    }
		    getPageCache().put(cacheMap);
		}
	}


	
	/**
	 * 缓存下一节点所有参与人ID
	 * @param returnList
	 */
	protected void setPageCacheForAllPersonList(List<Object> returnList){
		// Caches the union of the returned persons and the node's allowed list, in that order,
		// under the "_new" key for the current node.
		String taskdefinitionkey = getPageCache().get("currenttaskdefinitionkey");
		List<Long> allowList = (List<Long>)WfUtils.transferToTypeValueFromStringValue(getPageCache().get("btnAllowNextPerson_allow_list"+taskdefinitionkey),java.util.List.class);
		List<Object> newAllowList = new ArrayList<Object>();
		if(returnList != null){
			newAllowList.addAll(returnList);
		}
		if(allowList != null){
			newAllowList.addAll(allowList);
		}
		getPageCache().put("btnAllowNextPerson_allow_list_new"+taskdefinitionkey, SerializationUtils.toJsonString(newAllowList));
	}
	/**
	 * 获取MToolbar标识
	 * @param view
	 * @param defaultMtoolbarap 默认MToolbar名称
	 * @return
	 */
	public String getMToolbarName(IFormView view,String defaultMtoolbarap){
		// The toolbar name from the form's "mToolBarButtonsName" parameter wins over the default.
		String mToolbarName = (String) view.getFormShowParameter().getCustomParam("mToolBarButtonsName");
		if(WfUtils.isEmpty(mToolbarName)){
			mToolbarName=defaultMtoolbarap;
		}
		return mToolbarName;
	}

	/**
	 * 判断加签是否已经执行
	 * @return
	 */
	public boolean needCheck(){
		// True while no "signSucess" key is cached; the submit checks run only then.
		String singSucess = (String)this.getPageCache().get("signSucess");
		if (null == singSucess) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 格式化适配移动端的任务不存在的信息
	 * @param taskNotExistReason 任务不存在的信息
	 * @return
	 */
	public String getTaskNotExistInfo(String taskNotExistReason){
		// Formats the not-exist reason for mobile through ApprovalPluginUtil.
		return ApprovalPluginUtil.getTaskNotExistInfo(taskNotExistReason);
	}
	
	/**
	 * 加签回调，此处不做处理
	 * 
	 * @param evt
	 */
	public void signCallback(SignCallbackEvent evt) {
	}
 
	
	/**
	 * 提交前触发自定义事件，获取追加的变量
	 * @param variables
	 * @return
	 */
	protected BeforeSubmitCustomEvent getExtraVariablesBeforeSubmit(Map<String, Object> variables,DecisionOption decisionOption,String scene) {
		// Fires the before-submit event to this view's plugins with the variables, decision, node
		// and context, and returns the event so callers can read cancel, message and variables.
		BeforeSubmitCustomEvent args = new BeforeSubmitCustomEvent(getView(), "keyForAppointBeforeSubmit","beforeSubmitCustomEvent",null,variables,scene,decisionOption,getAuditTaskElements(),getTaskHandleContext());
        FormViewPluginProxy proxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
        return args;
	}
	
	/**
	 * 根据编码获得当前单据的审批动作
	 * 
	 * @param key
	 * @return
	 */
	protected DecisionOption getClickDecisionOption(String key) {
		// Finds the decision option by number, ignoring case, from the field or the cached list;
		// no match gives null.
		DecisionOption decisionOption = null;
		decisionOptionList = getDecisionOptionList();
		if(decisionOptionList != null && decisionOptionList.size() > 0){
	        for (DecisionOption decisionOptionOne : decisionOptionList) {
	            if (key.equalsIgnoreCase(decisionOptionOne.getNumber())) {
	                decisionOption = decisionOptionOne;
	                break;
	            }
	        }
		}
        return decisionOption;
    }
	
	/**
	 * Returns index 2 of a composite value, for example "approve" from "Agree_and_A1_and_approve";
	 * fewer than three parts gives an empty text.
	 */
	protected String getAuditType(String str){
		String auditType = "";
		if(WfUtils.isNotEmpty(str)){
			String[] strArray = str.split("_and_");
			if(!WfUtils.isNotEmptyForArrays(strArray) || strArray.length <= 2){
				return auditType;
			}
			auditType =strArray[2];
		}
		return auditType;
	}

	/**
	 * Fills the field from the "decisionOptionList" cache when it is empty; the cached copy is
	 * used as is afterwards.
	 */
	protected List<DecisionOption> getDecisionOptionList() {
		if (decisionOptionList == null || decisionOptionList.isEmpty()) {
			String decisionOptions = getPageCache().get("decisionOptionList");
			if (WfUtils.isNotEmpty(decisionOptions)) {
				decisionOptionList = SerializationUtils.fromJsonStringToList(decisionOptions, DecisionOption.class);
			}
		}
		return decisionOptionList;
	}
	

	protected Map<String, String> getApprovalDefaultSetting() {
		// Default localized names of the mobile buttons; setPageCacheForApprovalSetting may
		// replace them with names set by the event.
		Map<String, String> map = new HashMap<String, String>(17);

		map.put("discussname", ResManager.loadKDString("讨论", "ApprovalPageMobPlugin_18", "bos-wf-formplugin", new Object[0]));
		map.put("btnwithdrawname", ResManager.loadKDString("撤回任务", "ApprovalPageMobPlugin_12", "bos-wf-formplugin", new Object[0]));
		map.put("btnwithdrawprocessname", ResManager.loadKDString("撤销流程", "ApprovalPageMobPlugin_41", "bos-wf-formplugin", new Object[0]));
		map.put("btnviewflowchartname", WFMultiLangConstants.getFlowChartName());  
		map.put("btnprecomputator", WFMultiLangConstants.getPreComputatorName()); 
		map.put("btnallapprovalrecord", WFMultiLangConstants.getAllApprovalRecordName());
		map.put("btnremindername", WfConfigurationUtil.getUrgeName());
		map.put("mbaritem_coordinatename", String.format(ResManager.loadKDString("%s处理", "ApprovalPageMobPlugin_10", "bos-wf-formplugin", new Object[0]), new Object[] { WfConfigurationUtil.getCoordinateName() }));
		map.put("btntransfername", WfConfigurationUtil.getTransferName());
		map.put("btncirculationname", WfConfigurationUtil.getCirculationName());
		map.put("btncoordinatename", WfConfigurationUtil.getCoordinateName());	 
		map.put("btncoordinatetransfername", WFMultiLangConstants.getCoTransferName());	
		map.put("btncoordinatetransfername", WFMultiLangConstants.getCoTransferName());	 
		map.put("btnaddsignname", WFMultiLangConstants.getTitleAddSign());
		map.put("groupdiscussname", WFMultiLangConstants.getGroupDiscussName());	
		map.put("reviewdiscussname", WFMultiLangConstants.getReviewDiscussName());	
		map.put("mbaritem_approvalname",
		ResManager.loadKDString("同意", "ApprovalPageMobPlugin_7", "bos-wf-formplugin", new Object[0]));
		
		return map;
	}

	/**
	 * 缓存当前审批页面所有按钮字段的名称
	 * @param originalMap 需要缓存的原有信息
	 */
	protected void setPageCacheForApprovalSetting(Map<String, String> originalMap) {
		// Caches button names, replacing defaults with the names under
		// "approvalbuttonnamecachekey". Unreadable JSON is logged and the defaults cached
		// unchanged. The given map is changed in place.
		if(null == originalMap || originalMap.isEmpty() ||  null == this.getPageCache()){
			return;
		}
		Map<String,Object> extMap = new HashMap<>();
		String extCacheValue = this.getPageCache().get("approvalbuttonnamecachekey");
		if(null != extCacheValue && !extCacheValue.isEmpty()){
			try {
				extMap = SerializationUtils.fromJsonString(extCacheValue,Map.class);
			} catch (Exception e) {
				logger.info(WfUtils.getExceptionStacktrace(e));
			}
		}
		// Nothing to override, so the defaults are cached as they are.
		if(extMap.isEmpty()){
			this.getPageCache().put(originalMap);
			return;
		}
		Iterator<Map.Entry<String, String>> ite = originalMap.entrySet().iterator();
		Map.Entry<String,String> entry = null;
		String entryKey = null;
		Object extMapValue = null;
		ILocaleString localString = null;
		logger.info("setPageCacheForApprovalSetting extMap : " + extMap);
		while(ite.hasNext()){
			entry = ite.next();
			if(null == entry){
				continue;
			}
			entryKey = entry.getKey();
			if(!extMap.containsKey(entryKey)){
				continue;
			}
			extMapValue = extMap.get(entryKey);
			// A string replaces the name directly; a map is read as a multilingual value and used
			// when it has a localized value.
			if(extMapValue instanceof String){
				entry.setValue(extMapValue.toString());
			} else if(extMapValue instanceof Map){
				localString = WfMultiLangUtils.getMultiLangValue((Map<String,String>)extMapValue);
				if(null != localString && !WfUtils.isEmpty(localString.getLocaleValue())){
					entry.setValue(localString.getLocaleValue());
				}
			}
		}
		logger.info("setPageCacheForApprovalSetting originalFinalMap : " + originalMap);
		this.getPageCache().put(originalMap);
		return;
	}

	/**
	 * Shows the pre-compute button only for an active running process that is not an automated
	 * test, not ended and not a business flow.
	 */
	protected boolean canShowPreComputerBtn() {
		boolean result = false;

		String processInstanceId = this.getPageCache().get("processInstanceId");
		if (WfUtils.isEmpty(processInstanceId)) {
			return result;
		}
		Long procInstId = Long.parseLong(processInstanceId);
		ExecutionEntity entity = (ExecutionEntity) getRuntimeService().getProcessInstance(procInstId);

		if ((null != entity)
				&& ManagementConstants.ACTIVE.getStateCode().equalsIgnoreCase(entity.getSuspensionState())) {
			result = true;
		}
		// The historic instance tells whether the process ended, is a test, or is a business flow.
		HistoricProcessInstanceEntity hisProInst = (HistoricProcessInstanceEntity) getRepositoryService()
				.findEntityById(procInstId, "wf_hiprocinst");
		// 自动化测试、已结束或业务流的流程不显示该按钮
		if (isAutoTest(hisProInst) || isTerminate(hisProInst)
				|| ProcessType.BizFlow.name().equals(getWorkFlowType(hisProInst))) {
			result = false;
		}
		return result;
	}

	/**
	 * 该流程是否属于自动化测试的流程
	 *
	 * @param procInstEntity
	 * @return
	 */
	private boolean isAutoTest(HistoricProcessInstanceEntity procInstEntity) {
		// True when the instance has a testing plan id; a null instance gives false.
		if (procInstEntity == null) {
			return false;
		}
		return WfUtils.isNotEmpty(procInstEntity.getTestingPlanId());
	}

	/**
	 * 该流程是否已经结束
	 *
	 * @param procInstEntity
	 * @return
	 */
	private boolean isTerminate(HistoricProcessInstanceEntity procInstEntity) {
		// True when the instance has an end time; a null instance gives false.
		if (procInstEntity == null) {
			return false;
		}
		return procInstEntity.getEndTime() != null;
	}

	/**
	 * 流程类型
	 *
	 * @param procInstEntity
	 * @return
	 */
	private String getWorkFlowType(HistoricProcessInstanceEntity procInstEntity) {
		// The process type of the instance, compared with the business flow name by the caller;
		// null for a null instance.
		if (procInstEntity == null) {
			return null;
		}
		return procInstEntity.getProcessType();
	}

	/**
	 * 发送URL通知
	 */
	public void releaseURLCommand() {
		// Sends the share command without a task, so only the default title is used.
		sendURLCommand(null);
	}

	/**
	 * 发送URL通知
	 * 
	 * @param taskInfo
	 */
	protected void sendURLCommand(TaskInfo taskInfo) {
		
		// Only for handled tasks opened with apptype "wxqyh": builds a share link, title and
		// description and sends them to the client's "onMenuShareAppMessage".
		boolean wxqyh = isExpectValueFromParams("apptype", "wxqyh");
		// 移动端企业微信
		if ("handled".equals(this.getPageCache().get("tasktype")) && wxqyh) {
			StringBuilder urlSb = new StringBuilder();
			String url = "";
			String title = "";
			String desc = "";
			
			if(null!=taskInfo) {
				// The link is the task's circulate URL with apptype, corpid and agentid appended,
				// then passed through ThirdLightAppUtils.
				url = this.getTaskService().getUrlByType(taskInfo.getId(), null, "circulate");	 
				logger.info("ApprovalPluginNew.sendURLCommand url:" + url);
				Map<String, Object> parameter = this.getView().getFormShowParameter().getCustomParams();
				urlSb.append(url).append("&apptype=").append(parameter.get("apptype")).append("&corpid=").append(parameter.get("corpid")).append("&agentid=").append(parameter.get("agentid"));
				logger.info("ApprovalPluginNew.sendURLCommand urlSb:" + urlSb);
				try {
					url = ThirdLightAppUtils.generateUrl(urlSb.toString());
				} catch (UnsupportedEncodingException e) {
					logger.info(WfUtils.getExceptionStacktrace(e));
				}
				logger.info("ApprovalPluginNew.sendURLCommand url format:" + url);
				
				// 流程标题
				ILocaleString titleLocal = WfMultiLangUtils.getMultiLangValueCaption(taskInfo.getStartName(), taskInfo.getEntityName());
				title = WfUtils.isEmpty(titleLocal) ? "" : titleLocal.getLocaleValue();
				
				// 主题描述
				ILocaleString subject = taskInfo.getSubject();
				desc = WfUtils.isEmpty(subject) ? "" : subject.getLocaleValue();
			}
			// Without a task or title, a default "handled task" title is used.
			if(WfUtils.isEmpty(title)) {
				title = ResManager.loadKDString("已办任务", "ApprovalPluginNew_34", "bos-wf-formplugin",
						new Object[0]);
			}
			HashMap<String, Object> map = new HashMap<String, Object>(2);
			map.put("method", "onMenuShareAppMessage");
			HashMap<String, Object> args = new HashMap<String, Object>(1); 	 
			// 流程标题
			args.put("title", title);
			// 主题描述
			args.put("desc", desc);
			// 跳转链接
			args.put("link", url);
			// 图标地址
			args.put("imgUrl", "");
			map.put("args", args);
			logger.info("ApprovalPluginNew.sendURLCommand url executeClientCommand:" + map);
			this.getView().executeClientCommand("callAPPApi", new Object[] { map });
		}
	}


	/**
	 * Shows the full record link when the bill entered a process more than once. The answer is
	 * cached under "showAllApprovalRecord"; a blank business key caches "false".
	 */
	protected boolean showAllApprovalRecord() {
		String showAllApprovalRecord = getPageCache().get("showAllApprovalRecord");
		if (StringUtils.isNotBlank(showAllApprovalRecord)) {
			return Boolean.parseBoolean(showAllApprovalRecord);
		}
		
		String businesskey = getPageCache().get("businesskey");
		if (StringUtils.isBlank(businesskey)) {
			getPageCache().put("showAllApprovalRecord", "false");
			return false;
		}
		Long times = getRuntimeService().findBillEnterProcessTimes(businesskey);
		times = Optional.ofNullable(times).orElseGet(() -> 0L);
		// For example two entries give true; a null count is treated as 0.
		boolean show = times > 1;
		getPageCache().put("showAllApprovalRecord", show + "");
		return show;
	}

	/**
	 * Builds the parameters of the full record page: the record control settings and the chat
	 * parameters for the cached process and bill. No task gives an empty parameter object.
	 */
	protected MobileApprovalRecordParam buildAllApprovalRecord(Boolean hideChat, Boolean isNew) {
		// 当前任务不存在时返回空参数
		boolean isTaskExist = Boolean.parseBoolean(super.getPageCache().get("isTaskExist"));
		if (!isTaskExist) {
			return new MobileApprovalRecordParam();
		}
		Long processInstanceId = WfUtils.normalizeId(super.getPageCache().get("processInstanceId"));
		String businesskey = super.getPageCache().get("businesskey");
		String entityNumber = super.getPageCache().get("entitynumber");
		return new MobileApprovalRecordParam()
				.setApprovalRecordParam(new ApprovalRecordParam().setHideMoreChat(true).setHideChat(hideChat)
						.setIsPC(ApprovalPageMobilePluginNew.ISPCSHOWVALUE).setApprovalIsNew(isNew)
						.setPageId(getPageCache().get("billPageId")).setIsDDOrQYWX(isNotFromYZJ())
						.setProcInstId(processInstanceId)).setYzjParam(
								new YzjParam().setBillId(businesskey).setFeatureCode(processInstanceId + "").setScene("wf_taskCenter"))
				.setBusinessKey(businesskey).setEntityNumber(entityNumber);
	}

	/**
	 * Opens the full record page floating, with the parameters as JSON.
	 */
	protected void showAllApprovalRecordPage(MobileApprovalRecordParam param) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setFormId("wf_mobilapprovalrecord");
		parameter.setCustomParam("param", SerializationUtils.toJsonString(param));
		getView().showForm(parameter);
	}

	/**
	 * Builds a mobile toolbar button with full height, button style 1, no radius and the given
	 * colors.
	 */
	protected MBarItemAp setMBarItem(String title, String key, String backColor, String foreColor) {
		MBarItemAp itemAp = new MBarItemAp();
		itemAp.setName(new LocaleString(title));
		itemAp.setId(key);
		itemAp.setKey(key);
		itemAp.setHeight(new LocaleString("100%"));
		itemAp.setButtonStyle(1);
		itemAp.setRadius("0");
		itemAp.setBackColor(backColor);
		itemAp.setForeColor(foreColor);
		return itemAp;
	}

	/**
	 * 流程未结束且处理人ID有效时才能显示撤回按钮
	 */
	protected boolean isShowWithdraw(String processInstanceId, String assigneeId) {
		// 判断流程是否结束
		if (WfUtils.isNotEmpty(processInstanceId)) {
			// Withdraw is hidden once the process has an end time; otherwise it shows when the
			// assignee id is greater than 0, for example "88" shows and "0" or an empty id hides.
			HistoricProcessInstanceEntity entity = (HistoricProcessInstanceEntity) getHistoryService()
					.getHistoricProcessInstance(Long.valueOf(processInstanceId));
			if ((null != entity) && (null != entity.getEndTime())) {
				return false;
			}
		}
		// 处理人ID大于0则可以显示撤回按钮
		return WfUtils.isNotEmpty(assigneeId) ? Long.parseLong(assigneeId) > 0 : false;
	}

	/**
	 * 触发终止操作的前提交自定义事件
	 *
	 * @param terminateMsg
	 *            终止原因
	 */
	protected void trigTerminalBeforeSubmitCustomEventOrClose(String terminateMsg) {
		// Fires the before-submit event for a terminate decision, then returns the reason and
		// event variables to the parent page and closes. No matching decision does nothing and
		// keeps the page open.
		String auditNumber = (String) getView().getFormShowParameter().getCustomParam("auditNumber");
		DecisionOption decisionOption = getClickDecisionOption(auditNumber);
		if (WfUtils.isNullObject(decisionOption)) {
			return;
		}

		// 发起前提交事件
		BeforeSubmitCustomEvent extraVariablesResult = getExtraVariablesBeforeSubmit(Maps.newHashMap(), decisionOption, null);
		// A cancel with a message shows the message and keeps the page open.
		boolean isCancel = extraVariablesResult.isCancel();

		// 如果isCancel为真，表示不满足发起条件，给出错误提示
		String verifyInformation = extraVariablesResult.getVerifyInformation();
		if (isCancel && WfUtils.isNotEmpty(verifyInformation)) {
			this.getView().showErrorNotification(verifyInformation);
			return;
		}
		// 返回值
		Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(2);
		// The parent receives "terminatemsg" and "terminalVariables".
		returnData.put("terminatemsg", terminateMsg);
		returnData.put("terminalVariables", extraVariablesResult.getVariables());
		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}

	/**
	 * 根据配置的判断条件和下一节点过滤结果的数量，修正是否打开后续参与人的判断
	 *
	 * @param nextUserTaskNodeFilter
	 *            下一节点过滤后的内容
	 * @param isOpenAfterParticipantList
	 *            配置的判断条件
	 * @param isOpenAfterParticipant
	 *            初始的判断条件
	 * @return
	 */
	private Boolean getIsOpenAfterParticipant(Set<Map<String, Object>> nextUserTaskNodeFilter,
			List<Boolean> isOpenAfterParticipantList, Boolean isOpenAfterParticipant) {
		// Adjusts the choose-next-person flag using the CallActivity entries. One next node that
		// is a CallActivity turns it off; several nodes with fewer CallActivity entries than nodes
		// turn it on. For example nodes {A, call} give list [false] and size 2, so true.
		if (isOpenAfterParticipantList != null) {
			if (isOpenAfterParticipantList.contains(false) && nextUserTaskNodeFilter.size() == 1) {
				isOpenAfterParticipant = false;
			} else if (isOpenAfterParticipantList.contains(false) && nextUserTaskNodeFilter.size() > 1
					&& nextUserTaskNodeFilter.size() > isOpenAfterParticipantList.size()) {
				isOpenAfterParticipant = true;
			}
			return isOpenAfterParticipant;
		}
		return isOpenAfterParticipant;
	}

	/**
	 * The next nodes and the persons chosen for them on this page: the data items the page keeps in
	 * its cache as "dataItems" (a list, or an object holding the list); none when the page has
	 * none.
	 */
	@SuppressWarnings("unchecked")
	protected List<Map<String, Object>> getCachedDataItems() {
		// Reads the cached "dataItems", accepting either a list or an object holding the list
		// under "dataItems"; missing or other shapes give an empty list.
		String dataItems = getPageCache().get("dataItems");
		if (WfUtils.isEmpty(dataItems)) {
			return new ArrayList<>();
		}
		Object items = SerializationUtils.fromJsonString(dataItems, Object.class);
		if (items instanceof Map) {
			items = ((Map<String, Object>) items).get("dataItems");
		}
		return items instanceof List ? (List<Map<String, Object>>) items : new ArrayList<>();
	}
}
