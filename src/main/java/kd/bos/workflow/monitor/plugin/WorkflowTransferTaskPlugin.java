/*
 * Lets a user pick one or more people and reassigns the tasks whose ids arrive in the "taskId"
 * show parameter to them through the task service's adminTransferTasks call. When the form opens,
 * afterCreateNewData uses the show parameters to choose between the multi-user field and the
 * single Yunzhijia user field, may prefill users, and stores the node marker in the page cache. On
 * confirm, the code may check a permission, builds a comma-terminated id string from the visible
 * field, transfers the tasks, writes an operation log, returns the result map to the parent and
 * closes. beforeClosed clears the cached node marker.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 转签任务插件
 */
public class WorkflowTransferTaskPlugin extends AbstractWorkflowPlugin {

    /**
     * 意见
     */
    private static final String SUGGESTION = "suggestion";
    /**
     * 订阅消息
     */
    private static final String SUBSCRIBE = "subscribe";

    private static final String BTN_CONFIRM = "confirmbtn";

    private static final String BTN_CANCEL = "cancelbtn";

    private static final String PAGEID = "pageId";

    private static final String USERID = "userId";

    private static final String TOUSER = "touser";

    private static final String YUNZHIJIATOUSER = "yunzhijiatouser";
    
    private static final String TASKID = "taskId";
    /**
     * 当前节点信息
     */
    private static final String CURRENTNODE = "currentNode";
    /**
     * 任务中心跳过来的参数
     */
    public static final String HASYZJTASK = "hasYzjTask";

    /**
     * 重新设置参与人的权限编码
     */
    private static final String RESETPARTICIPANT = "018KHLXC/8=R";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_CANCEL, BTN_CONFIRM});
        // The picker listeners are attached here, during listener registration, so they are in
        // place before any select dialog opens.
        showUsersAddCustomParam();
    }
    
    /**
     * Both user pickers pass the same custom parameter, externalUserType = "all", to their
     * selection form before it opens.
     */
    private void showUsersAddCustomParam() {
		MulBasedataEdit bosUserF7 = getControl(TOUSER);
		bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			parameter.setCustomParam("externalUserType", "all");
		});

		BasedataEdit yunzhijiaBosUserF7 = getControl(YUNZHIJIATOUSER);
		yunzhijiaBosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			parameter.setCustomParam("externalUserType", "all");
		});
	}

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A missing flag counts as false, so by default the multi-user field is shown and the
        // Yunzhijia field is hidden.
        Boolean hasYzjTask = (Boolean) this.getView().getFormShowParameter().getCustomParam(HASYZJTASK);
        if (hasYzjTask == null) {
            hasYzjTask = Boolean.FALSE;
        }
        getView().setVisible(!hasYzjTask, TOUSER);
        getView().setVisible(hasYzjTask, YUNZHIJIATOUSER);

        String currentNode = (String) this.getView().getFormShowParameter().getCustomParam(CURRENTNODE);
        //把节点信息放缓存
        if(!WfUtils.isEmpty(currentNode)){
            // confirm reads the node marker from the page cache rather than from the show
            // parameter, so it must be stored here for the Yunzhijia branch to be chosen later.
            getPageCache().put(CURRENTNODE, currentNode);
        }
        // The "YunzhijiaTask" node forces the single Yunzhijia field even when hasYzjTask is
        // false.
        if ("YunzhijiaTask".equals(currentNode)) {
            getView().setVisible(false, TOUSER);
            getView().setVisible(true, YUNZHIJIATOUSER);
        }
        String userIds = (String) this.getView().getFormShowParameter().getCustomParam(USERID);
        if (!WfUtils.isEmpty(userIds)) {
            // For example, "101,102" becomes the Long values 101 and 102 in the multi-user field.
            // Long.parseLong throws on any entry that is not a number. A string made only of
            // commas splits into an empty array, which the length check below catches.
            String[] userIdsArray = userIds.split(",");
            // 表单传递过来的人员参数不为空时填入人员字段
            if (userIdsArray.length > 0) {
                Object[] userIdz = new Object[userIdsArray.length];
                for (int i = 0; i < userIdsArray.length; i++) {
                    userIdz[i] = Long.parseLong(userIdsArray[i]);
                }
                this.getModel().setValue(TOUSER, userIdz);
            }
            // The single Yunzhijia field takes only the first id, and it is set as a string.
            if ("YunzhijiaTask".equals(currentNode)) {
                this.getModel().setValue("yunzhijiatouser", userIdsArray[0]);
            }
        }
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        if (BTN_CANCEL.equals(ctl.getKey())) {
            this.getView().close();
        } else if (BTN_CONFIRM.equals(ctl.getKey())) {
        	this.confirm();
        } 
    }

    private void confirm() {
    	String entrance =(String) this.getView().getFormShowParameter().getCustomParam("entrance");
    	// The permission check runs only when the form was opened from the "wf_taskmonitoring"
    	// entrance; other entrances skip it.
    	boolean fromMessage  = "wf_taskmonitoring".equals(entrance);
    	if(fromMessage ){
    		//任务监控入口，需要进行权限校验
    		String appId  = ProcessInstancePluginUtil.getPermissionAppId(this.getView());
    		boolean hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
    				appId,"wf_taskmonitoring", RESETPARTICIPANT);
    		if(!hasSpecificPerm){
    			// Without the permission, the attempt is logged against the app and a tip is
    			// shown. The method returns before any transfer and leaves the form open.
    			WfUtils.addOpLogByAppId(appId, "wf_taskmonitoring", "transfer", new MultiLangEnumBridge("重新设置参与人", "WorkflowTaskMonitoringPlugin_13", "bos-wf-formplugin"), new MultiLangEnumBridge("越权访问:无“任务监控”的“重新设置参与人”权限，请联系管理员", "WorkflowTaskMonitoringPlugin_14", "bos-wf-formplugin"));
    			getView().showTipNotification(ResManager.loadKDString("您没有“任务监控”的“重新设置参与人”权限。", "WorkflowTaskMonitoringPlugin_1",  "bos-wf-formplugin"));
    			return;
    		}
    	}
    	
    	
        ILocaleString suggestion = (ILocaleString) getModel().getValue(SUGGESTION);
        Object subscribe = getModel().getValue(SUBSCRIBE);
        StringBuilder transferIds = new StringBuilder();
        StringBuilder names = new StringBuilder();
        Boolean customParam = (Boolean) getView().getFormShowParameter().getCustomParam(HASYZJTASK);
        //如果是节点中点过来的 直接取云之家人员
        if ("YunzhijiaTask".equals(getPageCache().get(CURRENTNODE)) || Boolean.TRUE.equals(customParam)) {
            DynamicObject yunZhiJiaToUser = (DynamicObject) getModel().getValue(YUNZHIJIATOUSER);
            if (yunZhiJiaToUser == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择人员。",
                        "WorkflowTransferTaskPlugin_1", "bos-wf-formplugin"));
                return;
            }
            Long transferId = (Long) yunZhiJiaToUser.getPkValue();
            transferIds = transferIds.append(transferId).append(',');
            names = names.append(yunZhiJiaToUser.get("name"));
        } else {
            // Each row of the multi-value field holds the referenced user under "fbasedataid", and
            // rows without one are skipped. Two users 101 "A" and 102 "B" yield ids "101,102," and
            // names "A,B,".
            DynamicObjectCollection toUsers = (DynamicObjectCollection) getModel().getValue(TOUSER);
            if (toUsers == null || toUsers.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择人员。",
                        "WorkflowTransferTaskPlugin_1", "bos-wf-formplugin"));
                return;
            }
            for (DynamicObject toUser : toUsers) {
                DynamicObject toUserDynamicObject = toUser.getDynamicObject("fbasedataid");
                if (toUserDynamicObject != null) {
                    String transferId = String.valueOf(toUserDynamicObject.getPkValue());
                    String name = toUserDynamicObject.getString("name");
                    transferIds.append(transferId).append(',');
                    names.append(name).append(',');
                }
            }
        }

        // The wrapper catches every exception, so the log is written and the form closes even when
        // the transfer failed.
        Map<String, String> result = transferTasks(transferIds, suggestion, subscribe);
        addLog(transferIds.toString(), names.toString());

        // The parent receives whatever map came back, which is empty after a failure that carried
        // no usable process instance.
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * Turns a failure into a result map instead of letting it escape. The map gets title and
     * details only when the cause is a WFBizException with the unknown-operation error code, a
     * non-empty process instance id, and at least one task for that instance. The details show the
     * first task's bill number and the exception message. In every failing case the stack trace is
     * logged and the map may stay empty.
     */
    private Map<String, String> transferTasks(StringBuilder transferIds, ILocaleString suggestion, Object subscribe) {
        Map<String, String> result = new HashMap<>();
        try {
            // A subscribe value that is not a Boolean raises ClassCastException here, which the
            // catch below absorbs.
            result = transferTasks(transferIds.toString(), suggestion, (Boolean) subscribe);
        } catch (Exception e) {
            if (e.getCause() instanceof WFBizException &&
                    WFErrorCode.businessUnknowOperationError().equals(((WFBizException) e.getCause()).getErrorCode())) {
                WFBizException wfBizException = (WFBizException) e.getCause();
                Long processInstanceId = wfBizException.getProcessInstanceId();
                if (!WfUtils.isEmpty(processInstanceId)) {
                    List<TaskEntity> tasks = getTaskService().getTasksByProcessInstanceId(processInstanceId);
                    if (tasks != null && !tasks.isEmpty()) {
                        result.put("title", ResManager.loadKDString("重新设置参与人成功。",
                                "WorkflowTransferTaskPlugin_4", "bos-wf-formplugin"));
                        String details = String.format(ResManager.loadKDString(
                                "其中单据编号为：[%1$s]的任务在 %2$s", "WorkflowTransferTaskPlugin_5",
                                "bos-wf-formplugin"), tasks.get(0).getBillNo(), wfBizException.getMessage());
                        result.put("details", details);
                    }
                }
            }
            logger.info(String.format("重新设置参与人出错，%s", WfUtils.getExceptionStacktrace(e)));
        }
        return result;
    }

    /**
     * The task ids are passed as one string, exactly as received in the show parameter, together
     * with the comma-separated user ids.
     */
    private Map<String, String> transferTasks(String transferIds, ILocaleString suggestion, Boolean subscribe) {

        String taskIds = (String) getView().getFormShowParameter().getCustomParam(TASKID);
        return getTaskService().adminTransferTasks(taskIds, transferIds,suggestion, subscribe);
    }

    /**
     * The log text takes its three placeholders in order: task ids, user names, then user ids.
     */
    private void addLog(String transferIds, String names) {
        String taskIds = (String) getView().getFormShowParameter().getCustomParam(TASKID);
        WfUtils.addOpLog("wf_taskmonitoring", "transfer", new MultiLangEnumBridge("重新设置参与人",
                "WorkflowTransferTaskPlugin_2", "bos-wf-formplugin"), new MultiLangEnumBridge(
                "将任务 [%1$s] 的参与人重新设置为：%2$s [%3$s]", "WorkflowTransferTaskPlugin_3", "bos-wf-formplugin"),
                taskIds, names, transferIds);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Removing these keys keeps a later form on the same page cache from reusing a stale node
        // marker.
        getPageCache().remove(PAGEID);
        getPageCache().remove(CURRENTNODE);
    }
}
