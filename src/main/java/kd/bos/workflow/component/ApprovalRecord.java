/*
 * Loads a workflow approval history for a bill, shapes it and sends it to the client as render
 * actions, and handles the client's callbacks from that history: chats, tips, attachments,
 * countersign and transfer records, and moving between sub and parent process. bindData reads the
 * bill's primary key and calls setBusinessKey, which queries the records and passes them to
 * setArData; setArData sorts them, adds display flags and queues SHOW_APPROVALRECORD. The
 * parameters map carries flags such as isPC and procInstId between these steps, so it must be
 * filled before setBusinessKey runs. The page cache keeps the per-control hasValue flag, the
 * custom-chat switch and the id of any open transfer-record page. itemClick works out or reuses a
 * group-chat key, and can rename the group from a JSON setting that matches entity numbers and
 * holds a plugin class or an expression.
 */
package kd.bos.workflow.component;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.exception.KDException;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.component.yzj.YZJGroupUtil;
import kd.bos.workflow.design.plugin.event.OpenCustomChatEvent;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.ApprovalRecordHtmlAdapter;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 基础功能：审批记录组件
 */
@DataEntityTypeAttribute(name = "kd.bos.workflow.component.ApprovalRecord")
public class ApprovalRecord extends YzjChat implements IApprovalRecord {
    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Keys shared by the parameters map and the payload sent with SHOW_APPROVALRECORD; setArData
     * copies several of them from one to the other under the same name.
     */
    public static final String PAGEID = "pageId";
    public static final String ISPC = "isPC";
    public static final String HIDEMORECHAT = "hideMoreChat";
    public static final String HIDECHAT = "hideChat";
    public static final String NOTIMELINE = "noTimeLine";
    /**
     * Suffix added to the control key to form a per-control page-cache flag, e.g. key "ar1" gives
     * "ar1hasValue"; setArData writes it and bindData reads it and then removes it.
     */
    public static final String HASVALUE = "hasValue";
    public static final String APPROVALISNEW = "approvalIsNew";
    public static final String NOAUTOFILLDATA = "noAutoFillData";
    public static final String ISDDORQYWX = "isDDOrQYWX";
    /**
     * Page-cache key holding the page id of the mobile transfer-record form; isAlreadyOpened reads
     * it to keep a second copy from opening.
     */
    public static final String TRANSFERRECORDPAGEID = "transferRecordPageId";
    public static final String PROCINSTID = "procInstId";

    public static final String ISCUSTOMCHAT = "isCustomChat";
    public static final String FALSEFLAG = "false";
    public static final String TRUEEFLAG = "true";
    public static final String APPROVALRECORDITEMS = "approvalRecordItems";
    public static final String SHOW_APPROVALRECORD = "SHOW_APPROVALRECORD";
    public static final String HIDEAPPROVALRECORD = "hideApprovalRecord";
    public static final String SHOWALLAPPROVALRECORD = "showAllApprovalRecord";


    /**
     * Set only through setBusinessKey; bindData leaves an existing value alone and so does not
     * reload a bill whose key was already given.
     */
    private String businessKey;

    /**
     * Raw maps from the last non-null setData call, kept only so getData can return them.
     */
    private List<Map<String, Object>> data = new ArrayList<>();

    /**
     * Groups currently rendered; setArData replaces it, and setBusinessKey queries the task
     * service only while it is empty.
     */
    private List<IApprovalRecordGroup> arData = new ArrayList<>();

    /**
     * 是否使用自定义沟通
     *
     * @param isCustomChat
     */
    public void setCustomChat(Boolean isCustomChat) {
        // Stored as text in the page cache so the flag survives between requests on the same page;
        // getIsCustomChat reads it back.
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        pageCache.put(ISCUSTOMCHAT, isCustomChat.toString());
    }

    public Boolean getIsCustomChat() {
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // No cached value gives false; otherwise the result is true only when the cached text
        // equals "true" ignoring case, so "TRUE" counts and "yes" does not.
        Boolean isCustomChat = pageCache.get(ISCUSTOMCHAT) == null;
        Boolean isTrue = TRUEEFLAG.equalsIgnoreCase(pageCache.get(ISCUSTOMCHAT));
        return isCustomChat ? Boolean.FALSE : isTrue;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    /**
     * 审批记录组件 businesskey
     *
     * @param businessKey
     */
    public void setBusinessKey(String businessKey) {
        // Storing the key comes first, so getBusinessKey and bindData see it even when the query
        // below fails.
        this.logger.debug("审批记录组件设置businessKey：" + businessKey);
        this.businessKey = businessKey;

        try {
            // A configured custom class replaces the built-in query entirely; its result goes
            // straight to setArData and the procInstId parameter is not filled.
            String customApprovalRecordClass = WfConfigurationUtil.getCustomApprovalRecordClass();
            if (WfUtils.isNotEmpty(customApprovalRecordClass)) {
                // 自定义接口替换审批记录组件取数
                setArData(ExternalInterfaceUtil.invokeCustomApprovalRecordExtItf(customApprovalRecordClass, businessKey));
            } else {
                // Loaded groups are not queried again, so a second call after data exists only
                // updates businessKey.
                TaskService taskService = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getTaskService();
                if (CollectionUtil.isEmpty(this.arData)) {
                    Long processInstanceId = null;
                    if (WfUtils.isNotEmpty(businessKey)) {
                        WorkflowService workflowService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
                        processInstanceId = workflowService.getRuntimeService().getProcInstIdByBusKey(businessKey);
                        if (WfUtils.isNotEmpty(processInstanceId)) {
                            // procInstId is recorded in the parameters so that setArData can look
                            // up the parent process and show the back-to-parent link; a map is
                            // created when none exists.
                            if (getParameters() == null) {
                                setParameters(new HashMap(20));
                            }
                            getParameters().put(PROCINSTID, processInstanceId);
                        }
                    }

                    // Runs even when no instance was found, passing a null instance id with the
                    // business key; setArData then renders whatever comes back.
                    setArData(taskService.queryApprovalRecord(processInstanceId, businessKey));
                }
            }
        } catch (KDException e) {
            // 查询流程审批记录异常
            setArData(Collections.emptyList());
        }
    }

    public List<IApprovalRecordGroup> getArData() {
        return arData;
    }

    /**
     * 审批记录组件加载数据
     *
     * @param object
     */
    @Override
    public void bindData(BindingContext object) {
        // Skips loading when the control was told not to auto-fill, through a non-empty
        // noAutoFillData parameter, or when the form was opened with hideApprovalRecord "true";
        // only the base binding runs.
        if ((this.getParameters() != null && WfUtils.isNotEmptyString(this.getParameters().get(ApprovalRecord.NOAUTOFILLDATA)))
                || TRUEEFLAG.equals(getView().getFormShowParameter().getCustomParam(HIDEAPPROVALRECORD))) {
            super.bindData(object);
            return;
        }

        // The hasValue flag means setArData already ran for this control, e.g. through setData
        // from a plugin, so loading from the bill key is skipped; loading happens only for bill
        // views.
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        if (WfUtils.isEmpty(pageCache.get(this.getKey() + HASVALUE)) && this.getView() instanceof BillView) {
            // 获取主键值
            IBillModel billModel = (IBillModel) this.view.getModel();
            // The primary key may be a Long or a String; any other type matches neither branch
            // below, so nothing is loaded and arData stays as it was.
            Object pkValue = billModel.getPKValue();

            // 填充归档路由信息
            ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("businessKey",
                    String.valueOf(pkValue));
            // Archive routing is set for the historical-instance entity before any query, so
            // records of archived processes are read from the right place.
            ArchiveFormService.create().injectArchiveRouteInfo(this.view, "wf_hiprocinst", condition);

            // Null, empty or "0" keys mean an unsaved bill, which has no approval history and goes
            // to the else branch.
            if (pkValue != null && WfUtils.isNotEmpty(String.valueOf(pkValue)) && !"0".equals(String.valueOf(pkValue))) {
                this.logger.debug("审批记录组件bindData设置pkValue：" + pkValue);

                // Both key types go through the same steps; the parameters map is replaced, so any
                // earlier parameters are dropped before setBusinessKey reads them.
                if (pkValue instanceof Long && WfUtils.isNotEmpty((Long) pkValue)) {
                    // 如果已经设置了businessKey，则不进行处理
                    if (WfUtils.isEmpty(this.businessKey)) {
                        // isPC is set before setBusinessKey because setArData sorts and chooses
                        // client flags from it: mobile views get "false", which reverses the
                        // order.
                        Map<String, Object> parameters = new HashMap();
                        if (this.getView() instanceof MobileBillView) {
                            parameters.put(ISPC, FALSEFLAG);
                        }else{
                            parameters.put(ISPC, TRUEEFLAG);
                        }
                        setParameters(parameters);
                        setBusinessKey(String.valueOf(pkValue));
                    }
                } else if (pkValue instanceof String && WfUtils.isNotEmptyString(pkValue)) {
                    // 如果已经设置了businessKey，则不进行处理
                    if (WfUtils.isEmpty(this.businessKey)) {
                        Map<String, Object> parameters = new HashMap();
                        if (this.getView() instanceof MobileBillView) {
                            parameters.put(ISPC, FALSEFLAG);
                        }else{
                            parameters.put(ISPC, TRUEEFLAG);
                        }
                        setParameters(parameters);
                        setBusinessKey(String.valueOf(pkValue));
                    }
                }
            } else {
                // 新单无需取数
                setArData(Collections.emptyList());
            }
        }

        // The flag is removed after binding so the next bind of this control loads from the bill
        // again, unless setArData runs once more before it.
        super.bindData(object);
        pageCache.remove(this.getKey() + HASVALUE);
    }

    /**
     * 审批记录组件 ui渲染 回调接口
     *
     * @param arData
     */
    public void setArData(List<IApprovalRecordGroup> arData) {
        // Null or empty input becomes a new mutable list, so later steps and callers can add to or
        // reorder it.
        if (arData == null || arData.isEmpty()) {
            arData = new ArrayList<>();
        }
        this.arData = arData;

        // 设置 ui渲染数据
        Map<String, Object> param = new HashMap();
        // An explicit pageId parameter wins over the view's own page id, which lets the payload
        // target another page.
        if (getParameters() != null && getParameters().get(PAGEID) != null) {
            param.put(PAGEID, getParameters().get(PAGEID));
        } else {
            param.put(PAGEID, this.getView().getPageId());
        }
        // Sorting and all of the client flags below depend on isPC being present; without it the
        // records go out in query order and these flags are not sent.
        if (getParameters() != null && getParameters().get(ISPC) != null) {
            String isPC = (String) getParameters().get(ISPC);
            param.put(ISPC, isPC);
            sortItems(arData, isPC);

            // A hideMoreChat or hideChat parameter is copied first, but when the chat service
            // reported by isYunzhijiaEnable is off, both are forced to true whatever the parameter
            // said.
            if (getParameters().get(HIDEMORECHAT) != null) {
                param.put(HIDEMORECHAT, getParameters().get(HIDEMORECHAT));
            }
            // 未开通云之家
            if(!WfConfigurationUtil.isYunzhijiaEnable()){
                param.put(HIDEMORECHAT, true);
            }
            if (getParameters().get(HIDECHAT) != null) {
                param.put(HIDECHAT, getParameters().get(HIDECHAT));
            }
            // 未开通云之家
            if(!WfConfigurationUtil.isYunzhijiaEnable()){
                param.put(HIDECHAT, true);
            }
            // noTimeLine and isDDOrQYWX are passed through unchanged when present.
            if (getParameters().get(NOTIMELINE) != null) {
                param.put(NOTIMELINE, getParameters().get(NOTIMELINE));
            }
            if (getParameters().get(ApprovalRecord.ISDDORQYWX) != null) {
                param.put(ApprovalRecord.ISDDORQYWX, getParameters().get(ApprovalRecord.ISDDORQYWX));
            }
            //当显示所有审批记录时，不显示"来自子流程：xxx，点击返回返回的父流程"
            //获取当前的流程实例id
            if (getParameters().get(PROCINSTID) != null && getParameters().get(SHOWALLAPPROVALRECORD) == null) {
                // procInstId is cast to Long, as setBusinessKey stores it; the back-to-parent link
                // is offered only when the parent id is non-empty, not "0", and the parent's
                // workflow type equals AuditFlow, and never when showAllApprovalRecord is set.
                Long procInstId = (Long) getParameters().get(PROCINSTID);
                //根据流程实例id查询实例对象
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(procInstId, "wf_historicalprocesses");
                //获取当前流程的父流程的流程实例id
                String superProcInstId = dynamicObject.getString("superProcessInstanceId");
                //验证当前流程是否为子流程
                if (WfUtils.isNotEmpty(superProcInstId) && !"0".equals(superProcInstId)) {
                    //判断该流程是否为审核流程
                    if(ProcessType.AuditFlow.name().equals(ViewFlowchartUtil.getWorkFlowType(Long.valueOf(superProcInstId)))){
                        //若是审核流程，则提供子流程的审批记录中显示"来自子流程：xxx，点击返回返回的父流程"
                        param.put("superProcInstId", superProcInstId);
                    }
                }
            }
        }
        // 渲染指令接口
        // 替换adaptHtml
        for (IApprovalRecordGroup arDatum : arData) {
            // Groups with no children are skipped; every non-empty message is rewritten in place
            // by ApprovalRecordHtmlAdapter, so the items in arData themselves change.
            List<IApprovalRecordItem> children = arDatum.getChildren();
            if (children == null || children.size() == 0) {
                continue;
            }
            for (IApprovalRecordItem approvalRecordItem : children) {
                String message = approvalRecordItem.getMessage();
                approvalRecordItem.setMessage(StringUtils.isEmpty(message) ? message :
                        ApprovalRecordHtmlAdapter.adaptHtml(approvalRecordItem.getMessage()));
            }
        }
        // The list sent is the same object kept in arData, already sorted and with adapted
        // messages.
        param.put(APPROVALRECORDITEMS, arData);
        param.put("key", this.getKey());

        // 标签名称
        initPersonalLabelName(param);

        // 节点驳回后，重提的审批记录才 显示NEW标识
        if (getParameters() != null && getParameters().get(APPROVALISNEW) != null) {
            // The NEW marker is sent only when the caller set approvalIsNew.
            param.put(APPROVALISNEW, getParameters().get(APPROVALISNEW));
        }

        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction(SHOW_APPROVALRECORD, param);
        // 为多个审批记录组件提供缓存bizInfo绑定
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // The instance id goes under the page-wide key procInstId, not one prefixed by the control
        // key, so with several record controls it holds the value from the latest call; an absent
        // id is stored as an empty string.
        Map<String, Object> parameter = getParameters();
        Object procInstId = null;
        if (null != parameter) {
            procInstId = parameter.get(PROCINSTID);
        }
        Map<String, String> cacheMap = new HashMap<String, String>(2);
        // 流程实例id
        cacheMap.put(PROCINSTID, null == procInstId ? "" : procInstId.toString());
        // 处理数据完成标识
        cacheMap.put(this.getKey() + HASVALUE, HASVALUE);
        // The per-control hasValue flag is written here, at the end of rendering, which tells the
        // next bindData that data is already present.
        pageCache.put(cacheMap);
    }
    
    /**
     * 获取审批记录加签标签与流转标签的名称
     * */
    public void initPersonalLabelName(Map<String, Object> param) {
        // Both labels come from the configuration center in one call and go through
        // WfConfigurationUtil's name helpers before being added to the client payload.
        String coordinateName = "coordinateName";
        String transferName = "transferName";
        Map<String, Object> config = WfConfigurationUtil.getConfigCenterVals(new String[]{coordinateName,transferName});
        String coordinate = WfConfigurationUtil.getCoordinateName((String)config.get(coordinateName));
        String transfer = WfConfigurationUtil.getTransferName((String)config.get(transferName));
        // 加签
        param.put(coordinateName, coordinate);
        // 流转
        param.put(transferName, transfer);
    }

    // 根据是否pc端和流程设置 调整审批记录 展示排序
    private void sortItems(List<IApprovalRecordGroup> arData, String isPC) {
        // Reverses in place when the client is mobile (isPC "false", any case) or the record sort
        // is set to descending, e.g. groups [A,B,C] become [C,B,A] and a group's children [x,y]
        // become [y,x]; groups with fewer than two children are left as they are.
        if ("false".equalsIgnoreCase(isPC) || WfConfigurationUtil.getRecordSortDesc()) {
            // 反转组件 审批记录顺序
            Collections.reverse(arData);

            //子项内容如果存在多条则进行按时间逆序
            for (IApprovalRecordGroup item : arData) {
                List<IApprovalRecordItem> children = item.getChildren();
                if (children != null && children.size() > 1) {
                    Collections.reverse(children);
                }
            }
        }
    }

    /**
     * <p>
     * 审批记录组件 ui渲染使用扩展接口
     *
     * @param data
     */
    public void setData(List<Map<String, Object>> data) {
        // A null list is ignored and keeps the current data; any other list replaces both data and
        // arData and is rendered at once.
        if (data == null) {
            return;
        }
        this.data = data;

        // The converted groups are passed to setArData, which then sorts, adapts and sends them
        // just as queried records are.
        this.arData = this.dataConversion(data);

        setArData(this.arData);
    }

    /**
     * Each map needs non-null "group" and "groupDecisionType" values and a non-null "children"
     * list, since all three are dereferenced without checks.
     */
    private List<IApprovalRecordGroup> dataConversion(List<Map<String, Object>> data) {
        List<IApprovalRecordGroup> list = new ArrayList<>(data.size());
        for (Map<String, Object> map : data) {
            ApprovalRecordGroup item = new ApprovalRecordGroup();
            item.setGroup(map.get("group").toString());
            item.setGroupDecisionType(map.get("groupDecisionType").toString());
            // The children list is read by unchecked cast; its entries must be maps with the item
            // keys read by getChildren.
            List<Map<String, Object>> children = (List<Map<String, Object>>) map.get("children");
            item.setChildren(this.getChildren(children));
            list.add(item);
            item = null;
        }
        return list;
    }

    /**
     * Maps client keys onto item fields, with "userName" to assignee and "resultName" to result; a
     * missing or null value becomes "" through getStringVal.
     */
    private List<IApprovalRecordItem> getChildren(List<Map<String, Object>> children) {
        List<IApprovalRecordItem> list = new ArrayList<>(children.size());
        for (Map<String, Object> map : children) {
            ApprovalRecordItem item = new ApprovalRecordItem();
            item.setAssignee(getStringVal(map.get("userName")));
            item.setAvatar(getStringVal(map.get("avatar")));
            item.setDecisionType(getStringVal(map.get("decisionType")));
            item.setMessage(getStringVal(map.get("message")));
            item.setOpenId(getStringVal(map.get("openId")));
            item.setTime(getStringVal(map.get("time")));
            item.setResult(getStringVal(map.get("resultName")));
            list.add(item);
            item = null;
        }
        return list;
    }

    private String getStringVal(Object obj) {
        return WfUtils.isNullObject(obj) ? "" : obj.toString();
    }

    /**
     * <p>
     * 点击 + 触发回调接口
     *
     * @param param
     */
    public void itemClick(LinkedHashMap<?, ?> param) {
        // param is the client's event payload; the openIds list inside it is changed in place
        // below.
        this.logger.debug("approvalRecord.itemClick:" + SerializationUtils.toJsonString(param));

        // 处理 当成员都不可用、只有自己时
        String currentOpenId = RequestContext.get().getUserOpenId();
        // Missing or empty participant lists stop here with a tip before any chat work.
        List<String> ids = (List<String>) param.get("openIds");
        if (ids == null || ids.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("无讨论人员", "ApprovalRecord_1", "bos-wf-formplugin", new Object[0]), 3000);
            return;
        }
        // The current user is taken out of the list before the second check, so a node whose only
        // participant is the caller yields the "only yourself" tip.
        if (ids.contains(currentOpenId)) {
            ids.remove(currentOpenId);
        }
        if (ids.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前节点参与人只有本人，不能创建讨论组。", "ApprovalPagePluginNew_12", "bos-wf-formplugin", new Object[0]), 3000);
            return;
        }
        // Duplicates are removed through a set, so the array order is not kept.
        Set<String> openIdSet = ids.stream().collect(Collectors.toSet());
        String[] openIds = openIdSet.toArray(new String[0]);

        // For the moreChat scene with no businessKey, the key is built so that the same
        // participants always map to the same group.
        Object businessKey = param.get("businessKey");
        // 2.表单入口时,businessKey为空，没有固定的讨论组，每次都新建
        if (ObjectUtils.isEmpty(businessKey) && "moreChat".equals(param.get("clickScene"))) {
            // The key starts with the form's processInstanceId custom parameter.
            StringBuilder businessKeyForGroup = new StringBuilder();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Long processInstanceId = (Long) formShowParameter.getCustomParam("processInstanceId");
            businessKeyForGroup = businessKeyForGroup.append(processInstanceId);

            List<String> openIdList = new ArrayList<>(openIdSet);

            // 参与人都是固定的，则讨论组也是固定的,除非变更讨论人，才需要重新再相互一起一个讨论组，则需要变更businessKey
            if (StringUtils.isNotBlank(currentOpenId) && openIdList.size() > 0) {
                // Sorting first makes the hash independent of order, so [b,a] and [a,b] give the
                // same key.
                Collections.sort(openIdList);
                String hexString = Integer.toHexString(Objects.hash(openIdList.toArray()));

                // e.g. instance 100, caller u1 and the sorted-id hash shown as hex h give the key
                // "100u1h"; the caller's id is part of it, so each opener gets their own group.
                businessKeyForGroup.append(currentOpenId).append(hexString);
            }
            ((Map) param).put("businessKey", businessKeyForGroup);
        }

        // With custom chat on, the ids and payload go to form plugins through OpenCustomChatEvent,
        // and no chat-service check or group-name reset takes place.
        if (this.getIsCustomChat()) {
            // The "approvalrecord" and "openCustomChat" values identify the event for plugins
            // handling it.
            FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
            OpenCustomChatEvent args = new OpenCustomChatEvent(getView(), "approvalrecord",
                    "openCustomChat", null,
                    openIds, param);
            proxy.fireCustomEvent(args);
        } else {
            // 未开通云之家
            if(!WfConfigurationUtil.isYunzhijiaEnable()){
                this.getView().showTipNotification(ResManager.loadKDString("请先开通云之家再建立沟通。", "ApprovalRecord_3", "bos-wf-formplugin", new Object[0]), 3000);
                return;
            }
            // openChatForMob chooses the mobile chat path; groupName is kept both as a working
            // copy and as the caller's original value.
            Object openChatForMob = param.get("openChatForMob");
            String groupName = (String) param.get("groupName");
            String copyGroupName = (String) param.get("groupName");
            String reviewDiscussName = ResManager.loadKDString("会审讨论", "ApprovalPluginNew_46", "bos-wf-formplugin",
                    new Object[0]);
            //判断组名是否为策略中配置的会审讨论组名（遵循业务开发策略，接口实现类里以及传递了组名属性，便直接使用接口实现里带过来的属性）
            if (WfUtils.isEmpty(groupName) && !reviewDiscussName.equalsIgnoreCase(groupName)
                    && YZJGroupUtil.isResetGroupName()) {
                // The name is rebuilt from configuration only when the caller passed none and
                // YZJGroupUtil allows resetting; resetYZJGroupProperties fills param and returns
                // it, or null.
                Map<String, Object> buildParam = new HashMap<>(2);
                //重置群组属性
                Map invokeRet = resetYZJGroupProperties(param, buildParam);
                // The local name changes only when the returned map now holds a groupName.
                if (invokeRet != null && invokeRet.get("groupName") != null) {
                    groupName = (String) invokeRet.get("groupName");
                    param.putAll(invokeRet);
                }
            }
            // When the caller passed a group name, param's groupName is then blanked, while the
            // local copy keeps the name for openChat.
            if (WfUtils.isNotEmpty(copyGroupName)) {
                Map temp = new HashMap(param.size());
                temp.put("groupName", "");
                param.putAll(temp);
            }
            // Mobile chat errors turn into tips: a KDException shows its own message, and any
            // other exception shows a generic chat failure message.
            if (WfUtils.isNotEmptyString(openChatForMob) && Boolean.parseBoolean(openChatForMob.toString())) {

                try {
                    openPhoneChat(openIds, param);
                } catch (KDException e) {
                    this.getView().showTipNotification(e.getMessage(), 3000);
                } catch (Exception e) {
                    this.getView().showTipNotification(ResManager.loadKDString("云之家功能异常，无法进行沟通。", "ApprovalRecord_13", "bos-wf-formplugin", new Object[0]), 3000);
                }
            } else {
                // The desktop path takes the possibly reset name as its own argument.
                openChat(openIds, groupName, param);
            }
        }
    }

    /**
     * <p>
     * 点击 办理 触发回调接口
     *
     * @param params    多个参数，以"_"拼接
     * @param elementId 展示tips的控件ID
     */
    public void showFormByTips(String params, String elementId,String triggerType) {
        // An empty params string means bad control configuration and shows an error dialog naming
        // this control.
        if (WfUtils.isEmpty(params)) {
            String format = String.format(ResManager.loadKDString("显示tips配置错误，原因：控件“%s”显示tips属性formId不能为空。", "ApprovalRecord_4", "bos-wf-formplugin", new Object[0]), this.getKey());
            this.getView().showErrMessage(format,
                    ResManager.loadKDString("显示tips配置错误", "ApprovalRecord_6", "bos-wf-formplugin", new Object[0]));
            return;
        }
        // params must hold at least three "_" separated parts, e.g. "123_456_true" gives taskId
        // 123, userId 456, hideChat true.
        String taskId = params.split("_")[0];
        String userId = params.split("_")[1];
        String hideChat = params.split("_")[2];
        // Starts from the event's show parameter when it has one, otherwise from a new one.
        BeforeShowTipsEvent event = new BeforeShowTipsEvent(this);
        FormShowParameter param = event.getFormshowParameter();
        if (param == null) {
            param = new FormShowParameter();
        }
        Map<String, Object> formParam = new HashMap<>();
        // The form opens as a tooltip anchored to elementId inside this control, and receives the
        // three values as custom parameters.
        param.getOpenStyle().setShowType(ShowType.ToolTips);
        HashMap<String, String> custParam = new HashMap<>();
        custParam.put("elementId", elementId);
        formParam.put("taskId", taskId);
        formParam.put("userId", userId);
        formParam.put("hideChat", hideChat);
        param.setCustomParams(formParam);
        param.getOpenStyle().setCustParam(custParam);
        param.getOpenStyle().setTargetKey(this.getKey());
        param.setFormId("wf_teamwork_task");
        this.getView().showForm(param);
    }

    /**
     * Opens the approver list as a modal, passing every argument through as a lower-case custom
     * parameter.
     */
    public void showApprovalsPage(List<Map<String, Object>> approvers, String signType, String groupDecisionType,
                                  String throughRule,Boolean isDDOrQYWX) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("approvers", approvers);
        parameter.setCustomParam("signtype", signType);
        parameter.setCustomParam("groupdecisiontype", groupDecisionType);
        parameter.setCustomParam("throughrule", throughRule);
        parameter.setCustomParam("isddorqywx", isDDOrQYWX);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_approverinfos");
        this.getView().showForm(parameter);
    }

    /**
     * 点击标识显示云之家个人名片
     *
     * @param userId
     */
    public void showPersonInfo(String userId) {
        // 未开启云之家  点击不触发jsAPI
        if (StringUtils.isEmpty(userId.trim()) || !WfConfigurationUtil.isYunzhijiaEnable()) {
            return;
        }

        // A user with an empty open id gets no card; otherwise the client command callYZJApi
        // receives method "personInfo" with that open id.
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(userId, "bos_user", "useropenid");
        String openId = loadSingle.getString("useropenid");
        if (StringUtils.isEmpty(openId.trim())) {
            return;
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("method", "personInfo");
        HashMap<String, String> person = new HashMap<>();
        person.put("openId", openId);
        map.put("args", person);
        this.getView().executeClientCommand("callYZJApi", new Object[]{map});
    }

    /**
     * 审批记录组件显示加签记录
     *
     * @param taskId
     * @param userId
     */
    public void showCoordinateInfo(String taskId, String userId, boolean containAutoCoordinate) {
        // Blank task or user ids show a message and send nothing.
        if (StringUtils.isBlank(taskId)) {
            this.getView().showMessage(ResManager.loadKDString("taskID为空，请联系管理员。", "ApprovalRecord_9", "bos-wf-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.isBlank(userId)) {
            this.getView().showMessage(ResManager.loadKDString("userID不能为空，请联系管理员。", "ApprovalRecord_10", "bos-wf-formplugin", new Object[0]));
            return;
        }
        // Archive routing comes first so that records of archived processes can be read.
        this.injectArchiveRouteInfo();
        List<IApprovalRecordItem> records = CoordinateRecordUtil.getCoordinateRecordsTagTransfer(taskId,containAutoCoordinate);
        // 处理签名地址
        SignatureUtils.handleApprovalRecordSignatureUrl(records);
        Map<String, Object> ret = new HashMap<>();
        ret.put("key", this.getKey());
        // The client matches the reply to the clicked entry by taskId and userId joined by "_",
        // e.g. "11_22".
        ret.put("coordinate_key", taskId + "_" + userId);
        ret.put("coordinate_value", records);

        IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
        iClientViewProxy.addAction("SHOW_COORDINATE", ret);
    }

    /**
     * 审批记录组件显示自动加签记录
     *
     * @param groupId
     */
    public void showAutoCoordinateInfo(String groupId) {
        // groupId must parse as a Long; the reply is keyed by the raw groupId string.
        this.injectArchiveRouteInfo();
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        List<IApprovalRecordItem> records = wfService.getTaskService().getAutoCoordinateRecordCmd(Long.valueOf(groupId));
        // 处理签名地址
        SignatureUtils.handleApprovalRecordSignatureUrl(records);

        Map<String, Object> ret = new HashMap<>();
        ret.put("key", this.getKey());
        ret.put("coordinate_key", groupId);
        ret.put("coordinate_value", records);

        IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
        iClientViewProxy.addAction("SHOW_AUTOCOORDINATE", ret);
    }

    /**
     * 审批记录组件显示附件
     *
     * @param attacheId
     * @param downloadUrl
     * @param attachmentIds
     */
    public void showAttachmentInfo(String attacheId, String downloadUrl, String attachmentIds) {
        // Both the id list and the selected id are required; either empty shows a message.
        if (WfUtils.isEmpty(attachmentIds)) {
            this.getView().showMessage(ResManager.loadKDString("附件ID集合不能为空，请联系管理员。", "ApprovalRecord_11", "bos-wf-formplugin", new Object[0]));
            return;
        }

        if (WfUtils.isEmpty(attacheId)) {
            this.getView().showMessage(ResManager.loadKDString("附件ID不能为空，请联系管理员", "ApprovalRecord_12", "bos-wf-formplugin", new Object[0]));
            return;
        }

        // attachmentIds is comma-separated numbers, e.g. "5,7"; each is parsed with Long.valueOf.
        String[] ids = attachmentIds.split(",");
        Object[] attacheIds = new Object[ids.length];
        DynamicObject[] dynamicObjects;
        for (int i = 0; i < ids.length; i++) {
            attacheIds[i] = Long.valueOf(ids[i]);
        }
        dynamicObjects = BusinessDataServiceHelper.load(attacheIds, EntityMetadataCache.getDataEntityType("bd_attachment"));
        Map<String, Object> attachementInfo = new HashMap();
        List<String> urlList = new ArrayList<>();
        // The page cache can supply an entitynumber, which is appended to the preview url as fId.
        IPageCache pageCache = getView().getPageCache();
        for (DynamicObject dynamicObject : dynamicObjects) {
            String fileExt = dynamicObject.getString("type");
            // Only the attachment whose id equals attacheId fills the full info map; the others
            // add only image preview urls.
            if (attacheId.equals(dynamicObject.getString("id"))) {
                attachementInfo.put("fileId", dynamicObject.getString("id"));
                attachementInfo.put("uid", dynamicObject.getString("id"));
                attachementInfo.put("fileName", dynamicObject.getLocaleString("name") == null ? "" : dynamicObject.getLocaleString("name").getLocaleValue());
                attachementInfo.put("name", dynamicObject.getLocaleString("name") == null ? "" : dynamicObject.getLocaleString("name").getLocaleValue());
                // The stored size text is parsed as an Integer and sent under both fileSize and
                // size, as are name, ext and url under paired keys.
                attachementInfo.put("fileSize", Integer.valueOf(dynamicObject.getString("size")));
                attachementInfo.put("size", Integer.valueOf(dynamicObject.getString("size")));
                attachementInfo.put("fileExt", fileExt);
                attachementInfo.put("type", fileExt);
                attachementInfo.put("downloadUrl", downloadUrl);
                attachementInfo.put("url", downloadUrl);
                // The preview url is built from the caller's downloadUrl and the file type; a null
                // result leaves out the preview keys.
                Object previewUrl = CoordinateRecordUtil.getPreviewUrl(downloadUrl, dynamicObject.getString("type"));
                if (previewUrl != null) {
                    if(pageCache!=null){
                        String entitynumber = pageCache.get("entitynumber");
                        if(StringUtils.isNotBlank(entitynumber)){
                            previewUrl = previewUrl+"&"+"fId="+entitynumber;
                        }
                    }

                    attachementInfo.put("previewUrl", previewUrl);
                    attachementInfo.put("previewurl", previewUrl);
                }
                // An image attachment adds its own preview url to urlList, so the gallery holds it
                // too.
                if(CoordinateRecordUtil.isImage(fileExt)){
                    urlList.add((String) previewUrl);
                }
                attachementInfo.put("fileTime", ((Timestamp) dynamicObject.get("createtime")).getTime());
                attachementInfo.put("filesource", dynamicObject.getInt("filesource"));
                attachementInfo.put("status", "success");
                attachementInfo.put("fileShowByInstructions", Boolean.TRUE);
                attachementInfo.put("previewType", ParamUtil.getPreviewType());
            } else {
                // Other images get a url rebuilt from their stored url: version removed, UTF-8
                // encoded, made absolute and session-encrypted; if encoding fails the raw url is
                // used and the error is logged.
                if(CoordinateRecordUtil.isImage(fileExt)){
                    String url = dynamicObject.getString("url");
                    try {
                        url = URLEncoder.encode(CoordinateRecordUtil.removeUrlVersion(url), StandardCharsets.UTF_8.name());
                    } catch (Exception e) {
                        this.logger.info(e.getMessage());
                    }
                    String imgDownloadUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(url));
                    Object previewUrl = CoordinateRecordUtil.getPreviewUrl(imgDownloadUrl, dynamicObject.getString("type"));
                    urlList.add(previewUrl.toString());
                }
            }
        }
        // urlList is sent only when at least one image was found; it follows the order in which
        // load returned the attachments.
        if(!urlList.isEmpty()){
            attachementInfo.put("urlList",urlList);
        }


        IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
        this.logger.info("ApprovalRecord.showAttachmentInfo attachementInfo:" + attachementInfo);
        iClientViewProxy.addAction("previewAttachment", attachementInfo);
    }

    /**
     * <p>
     * 审批记录组件点击自定义信息
     * params {
     *     btn -userLabel
     *     name -管理员
     *     click -clickMobileUserLabel (moving为移动端时该为：clickMobileUserLabelMoving)
     * }
     * @param params
     */
    public void clickCustomizeLink(Map<String, String> params) {
        // params carries btn, name and click as described above; the form to show is chosen inside
        // DesignerPluginUtil.
        DesignerPluginUtil.showCustomizedForm(this.getView(), params);
    }

    /**
     * 审批记录组件显示流转记录
     */
    public void showTransferRecord(String taskId, String userId, boolean coordinate) {
    	// Skips opening while a transfer-record page whose id is cached is still open; this method
    	// does not itself cache a page id.
    	boolean result = this.isAlreadyOpened();
        if(!result){
        	ApprovalPluginUtil.showTransferRecord(this.getView(),taskId,userId,coordinate);
        }
    }

    /**
     * 审批记录组件显示流转记录（移动端）
     */
    public void showTransferRecordYZJ(Map<String, String> value, boolean coordinate) {
    	// Same guard as the desktop method, but this one records the new page id so a repeat click
    	// is ignored while the page is open.
    	boolean result = this.isAlreadyOpened();
        if(!result){
        	 FormShowParameter parameter = new FormShowParameter();
             parameter.getOpenStyle().setShowType(ShowType.Modal);
             parameter.setFormId("wf_mobiletransferrecord");
             parameter.setCustomParam("value", SerializationUtils.toJsonString(value));
             parameter.setCustomParam("coordinate", coordinate);
             
        	 IPageCache pageCache = this.getView().getService(IPageCache.class);
        	 // The id is cached before showForm so the guard takes effect at once.
        	 pageCache.put(TRANSFERRECORDPAGEID, parameter.getPageId());
        	 
             this.getView().showForm(parameter);
        }
    }

    /**
     * True only when a page id is cached and the view can still resolve that page; once it closes,
     * the form may open again.
     */
    private boolean isAlreadyOpened(){
       IPageCache pageCache = this.getView().getService(IPageCache.class);
       String pageId = pageCache.get(TRANSFERRECORDPAGEID);
       if(WfUtils.isEmpty(pageId) || this.getView().getView(pageId) == null){
    	   return false;
       }
    	
    	return true;
    }


    /**
     * 查看子流程审批记录
     *
     * @param params
     * @param procInstId 子流程
     */
    public void showChildProcessInfo(Map<String, Object> params, String procInstId) {
        // Archive routing comes first; the records are queried for the sub-process instance id
        // with the operation tag showChildProcessInfo.
        this.injectArchiveRouteInfo();
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        Map<String, Object> recordParams = new HashMap<>();
        recordParams.put("operationTag", "showChildProcessInfo");
        List<IApprovalRecordGroup> approvalRecordItems = wfService.getTaskService().queryApprovalRecord(null, Long.valueOf(procInstId), recordParams);
        approvalRecordItems.forEach(t -> SignatureUtils.handleApprovalRecordSignatureUrl(t.getChildren()));
        // Sorting follows the isPC value the client sent back in params, the same rule setArData
        // uses.
        sortItems(approvalRecordItems, (String) params.get(ISPC));
        params.put(APPROVALRECORDITEMS, approvalRecordItems);
        params.put("key", this.getKey());
        //查看子流程的审批记录时，应该能“点击返回父流程”
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(procInstId, "wf_historicalprocesses");
        // The sub-process's parent id is always sent, so the client can offer the way back.
        String superProcInstId = dynamicObject.getString("superProcessInstanceId");
        params.put("superProcInstId", superProcInstId);
        // 标签名称
        initPersonalLabelName(params);
        IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
        iClientViewProxy.addAction(SHOW_APPROVALRECORD, params);
    }

    /**
     * 子流程审批记录，点击返回返回的父流程
     *
     * @param params
     * @param procInstId 父流程
     */
    public void backToParentProcess(Map<String, Object> params, String procInstId) {
        // Loads the parent instance and picks its records through getApprovalRecordItems.
        this.injectArchiveRouteInfo();
        Map<String, Object> recordParams = new HashMap<>();
        recordParams.put("operationTag", "backToParentProcess");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(procInstId, "wf_historicalprocesses");
        // Signature urls are processed for every group's children before sorting and sending.
        List<IApprovalRecordGroup> approvalRecordItems = this.getApprovalRecordItems(dynamicObject, procInstId, recordParams);
        approvalRecordItems.forEach(t -> SignatureUtils.handleApprovalRecordSignatureUrl(t.getChildren()));
        sortItems(approvalRecordItems, (String) params.get(ISPC));
        params.put(APPROVALRECORDITEMS, approvalRecordItems);
        params.put("key", this.getKey());
        //查看父流程的审批记录时，再点击“点击返回父流程”应该隐藏
        String superProcInstId = dynamicObject.getString("superProcessInstanceId");
        // An empty or "0" parent id is sent as null, which hides the back link when the top-level
        // process is shown.
        if(WfUtils.isEmpty(superProcInstId) || "0".equals(superProcInstId)){
            superProcInstId = null;
        }
        params.put("superProcInstId", superProcInstId);
        // 标签名称
        initPersonalLabelName(params);

        IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
        iClientViewProxy.addAction(SHOW_APPROVALRECORD, params);
    }

    /**
     * Picks the query by how often the bill entered a process: more than one entry, e.g. a bill
     * resubmitted once, so times 2, queries by business key and entity number across runs;
     * otherwise by this instance id.
     */
    private List<IApprovalRecordGroup> getApprovalRecordItems(DynamicObject procInstObject, String procInstId, Map<String, Object> recordParams) {
        String businesskey = procInstObject.getString("businessKey");
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        Long times = wfService.getRuntimeService().findBillEnterProcessTimes(businesskey);
        // A null count is treated as 0, so the single-instance query is used.
        times = Optional.ofNullable(times).orElseGet(() -> 0L);
        List<IApprovalRecordGroup> approvalRecordItems;
        if (times > 1) {
            approvalRecordItems = wfService.getTaskService().queryApprovalRecord(businesskey, procInstObject.getString("entityNumber"), true);
        } else {
            approvalRecordItems = wfService.getTaskService().queryApprovalRecord(null, Long.valueOf(procInstId), recordParams);
        }
        return approvalRecordItems;
    }

    /**
     * 填充归档路由信息
     */
    private void injectArchiveRouteInfo() {
        // Applies archive routing for this view so that later record queries read the right store.
        ArchiveFormService.create().injectArchiveRouteInfo(view);
    }

    /**
     * 重置群组属性
     *
     * @param param
     */
    private Map resetYZJGroupProperties(LinkedHashMap param, Map<String, Object> buildParam) {
        // The setting is JSON with optional entitynumber, expression and class fields; without it,
        // param is returned unchanged.
        Object configCenterVal = WfConfigurationUtil.getConfigCenterVal("workflow.groupNameForApprovalRecord");
        if (WfUtils.isNotNullObject(configCenterVal)) {
            buildParamIfNeed(buildParam);
            String jsonValue = configCenterVal.toString();
            // An empty setting text is ignored, as is a setting whose entitynumber list does not
            // contain the current form's entity.
            if (jsonValue.length() > 0) {
                JSONObject jsonObject = SerializationUtils.fromJsonString(jsonValue, JSONObject.class);
                if (isMatchEntityNumber(jsonObject, buildParam)) {
                    //表达式
                    String expression = jsonObject.getString("expression");
                    //类名
                    String pluginClass = jsonObject.getString("class");
                    //默认groupName
                    String defaultGroupName = param.get("groupName") == null ? "" : (String) param.get("groupName");
                    String groupName = "";
                    // A plugin class takes precedence: its result is merged into param, and a null
                    // result puts the original group name back.
                    if (WfUtils.isNotEmpty(pluginClass)) {
                        Map<String, Object> invokeRet = YZJGroupUtil
                                .invokeBizPlugin(ExtItfCallerType.GROUPNAMEFORAPPROVALRECORD, pluginClass, buildParam);
                        if (invokeRet != null) {
                            //取值填充
                            param.putAll(invokeRet);
                        } else {
                            param.put("groupName", defaultGroupName);
                        }
                    }
                    //执行表达式
                    if (WfUtils.isNotEmpty(expression) && WfUtils.isEmpty(pluginClass)) {
                        // The expression is used only when no class is configured; an empty result
                        // keeps the existing name.
                        groupName = getGroupNameByExpression(expression, buildParam);
                        if (WfUtils.isNotEmpty(groupName)) {
                            param.put("groupName", groupName);
                        }
                    }
                    //既无表达式也无插件类，直接return
                    if (WfUtils.isEmpty(expression) && WfUtils.isEmpty(pluginClass)) {
                        // Null is returned only for a matching setting with neither expression nor
                        // class; itemClick then keeps its own name.
                        return null;
                    }
                }
            }
        }
        // param is the caller's map, filled in place and returned.
        return param;
    }

    /**
     * 执行表达式
     *
     * @param expression
     * @return groupName
     */
    private String getGroupNameByExpression(String expression, Map<String, Object> buildParam) {
        // Missing values default to "" and 0, so a missing instance id reaches getGroupName as 0.
        String entityNumber = buildParam.get("entityNumber") == null ? "" : buildParam.get("entityNumber").toString();
        String pkValue = buildParam.get("businessKey") == null ? "" : buildParam.get("businessKey").toString();
        Long taskId = buildParam.get("taskId") == null ? 0 : Long.parseLong(buildParam.get("taskId").toString());
        Long processInstanceId = buildParam.get("processInstanceId") == null ? 0 :
                Long.parseLong(buildParam.get("processInstanceId").toString());
        return getGroupName(expression, entityNumber, pkValue, processInstanceId);
    }

    /**
     * 执行表达式
     *
     * @param expression
     * @return groupName
     */
    private String getGroupName(String expression, String entityNumber, String businessKey, Long processInstanceId) {
        String groupName = "";
        // The {billname} placeholder is replaced with the entity's display name before the
        // remaining expression is evaluated.
        if (expression.contains("{billname}")) {
            String billName = EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName().getLocaleValue();
            expression = expression.replace("{billname}", billName);
        }
        // With no business key, the key is looked up from the process instance; an instance that
        // is not found gives "".
        if (WfUtils.isEmpty(businessKey)) {
            businessKey = getPkValue(processInstanceId);
        }
        // The expression is evaluated against the bill's data object and a business-model scope
        // built from it.
        DynamicObject dynObj = WfUtils.findBusinessObject(businessKey, entityNumber);
        BusinessModelVariableScope scope = new BusinessModelVariableScope(dynObj);
        groupName = ExpressionCalculatorUtil.contentParser(expression, dynObj, scope, new HashMap(), false);
        this.logger.info("ExpressionCalculator result groupName:" + groupName);
        return groupName;
    }

    /**
     * 根据当前processInstanceId获取对应单据的主键
     *
     * @param processInstanceId
     * @return
     */
    private String getPkValue(Long processInstanceId) {
        // Returns the historical instance's businesskey as text, or "" when the instance or its
        // key is missing.
        String businessKey = "";
        // 构建查询条件
        QFilter qFilter = new QFilter("id", "=", processInstanceId);
        // 查询单据id
        DynamicObject query = QueryServiceHelper.queryOne("wf_hiprocinst", "businesskey", new QFilter[]{qFilter});
        if (query != null) {
            Object key = query.get("businesskey");
            if (key != null) {
                businessKey = key.toString();
            }
        }
        return businessKey;
    }

    /**
     * 构建参数
     *
     * @param param
     */
    private void buildParamIfNeed(Map<String, Object> param) {
        // Custom parameter names are tried camel-case first and then lower-case, since callers
        // pass either form.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityNumber = "";
        if (formShowParameter.getCustomParam("entityNumber") != null &&
                WfUtils.isNotEmpty(formShowParameter.getCustomParam("entityNumber").toString())) {
            entityNumber = (String) formShowParameter.getCustomParam("entityNumber");
        } else {
            entityNumber = (String) formShowParameter.getCustomParam("entitynumber");
        }
        // formkey is the last fallback for the entity number.
        if (WfUtils.isEmpty(entityNumber)) {
            entityNumber = (String) formShowParameter.getCustomParam("formkey");
        }
        // processInstanceId is read by cast to Long and may be null.
        Long processInstanceId = (Long) formShowParameter.getCustomParam("processInstanceId");
        // 主键
        String pkValue = "";
        if (formShowParameter.getCustomParam("businessKey") != null &&
                WfUtils.isNotEmpty(formShowParameter.getCustomParam("businessKey").toString())) {
            pkValue = (String) formShowParameter.getCustomParam("businessKey");
        } else {
            pkValue = (String) formShowParameter.getCustomParam("businesskey");
        }
        // taskId defaults to 0, and when present is parsed from its text form.
        Long taskId = 0L;
        Object taskIdObj = formShowParameter.getCustomParam("taskId") == null
                ? formShowParameter.getCustomParam("taskid") : formShowParameter.getCustomParam("taskId");
        if (taskIdObj != null) {
            taskId = Long.parseLong(taskIdObj.toString());
        }
        // 单据插件类型
        if (WfUtils.isEmpty(entityNumber) && WfUtils.isEmpty(pkValue)) {
            // 获取单据标识
            entityNumber = formShowParameter.getFormConfig().getEntityTypeId();
            // With neither entity number nor key given, both come from the form itself; for a show
            // parameter that is both a bill and a base parameter, the base check runs last and its
            // key is used.
            if (formShowParameter instanceof BillShowParameter) {
                // 获取当前单据主键
                pkValue = ((BillShowParameter) formShowParameter).getPkId().toString();
            }
            // 扩展单据类型
            if (formShowParameter instanceof BaseShowParameter) {
                // 获取当前单据主键
                pkValue = ((BaseShowParameter) formShowParameter).getPkId().toString();
            }
        }
        // These four keys are the inputs used by the group-name plugin and the expression.
        param.put("taskId", taskId);
        param.put("entityNumber", entityNumber);
        param.put("processInstanceId", processInstanceId);
        param.put("businessKey", pkValue);
        this.logger.info(String.format("buildParamIfNeed.param-[%s]", param));
    }

    /**
     * 判读当前单据类型是否和策略中的配置匹配
     *
     * @param jsonObject
     * @param buildParam
     * @return
     */
    private boolean isMatchEntityNumber(JSONObject jsonObject, Map<String, Object> buildParam) {
        // The list is split on commas without trimming, so "a,b" matches "b" but "a, b" does not.
        boolean find = false;
        String entityNumber = jsonObject.getString("entitynumber");
        if (WfUtils.isNotEmpty(entityNumber)) {
            List<String> entityNumberConfig = Arrays.stream(entityNumber.split(",")).collect(Collectors.toList());
            // 前端传递的
            if (entityNumberConfig.contains(buildParam.get("entityNumber"))) {
                find = true;
            }
        } else {
            // An empty entitynumber setting matches every entity.
            find = true;
        }
        return find;
    }
}
