/*
 * Carries the data of a custom before-submit event: the next user task nodes, a business key,
 * submit parameters, dynamic node info and custom variables, plus two flags, cancel (default
 * false) and showConfirmTips (default true). A handler reads these values and may change them
 * through the setters, and the code that raised the event reads them back afterwards. Setters and
 * getters store and return the same list and map references without copying, so changes made
 * through either side are shared. The overridden base methods only delegate to the superclass.
 */
package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.CustomEventArgs;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BeforeSubmitCustomEventArgs extends CustomEventArgs{
	/**
	 * 提交时，暂存表单缓存数据的key
	 */
	public static final String PAGECACHEKEYFORSUBMIT = "pagecacheKeyForSubmit";
	/**
	 * 下一节点处理人
	 */
	private List<NextUserTaskNode> nextUserTaskNodes;

	/**
	 * 业务标识
	 */
	private String bizIdentifyKey;
	
	/**
	 * 提交参数
	 */
	private Map<String,Object> submitParams;

	/**
	 * 是否展示提交确认弹窗
	 * 默认true
	 */
	private boolean showConfirmTips = true;

	/**
	 * 是否取消提交
	 * 默认false
	 * true：取消
	 */
	private boolean cancel = false;

	/**
	 * 动态节点信息
	 */
	private Map<String,Object> dynNodeInfo;
	
	
	/**
	 * This constructor leaves the nodes, business key, submit params, dynamic node info and custom
	 * variables null, so readers must handle null until they are set.
	 */
	public BeforeSubmitCustomEventArgs(Object source, String key, String eventName, String eventArgs) {
		super(source, key, eventName, eventArgs);

	}

	/**
	 * Keeps the given list and map as passed; dynNodeInfo and customVariables stay null here.
	 */
	public BeforeSubmitCustomEventArgs(Object source, String key, String eventName,String eventArgs, 
                                       List<NextUserTaskNode> nextUserTaskNodes,
                                       String bizIdentifyKey, 
                                       Map<String, Object> submitParams
                                       ) {
		super(source, key, eventName, eventArgs);
		
		this.nextUserTaskNodes = nextUserTaskNodes;
		this.bizIdentifyKey = bizIdentifyKey;
		this.submitParams = submitParams;
	}
	

	public List<NextUserTaskNode> getNextUserTaskNodes() {
		return nextUserTaskNodes;
	}

	/**
	 * Assigns the same field as setNextUserTaskNodes, so either setter has the same effect.
	 */
	public void setNextUserTaskNode(List<NextUserTaskNode> nextUserTaskNodes) {
		this.nextUserTaskNodes = nextUserTaskNodes;
	}

	public String getBizIdentifyKey() {
		return bizIdentifyKey;
	}

	public void setBizIdentifyKey(String bizIdentifyKey) {
		this.bizIdentifyKey = bizIdentifyKey;
	}

	public Map<String,Object> getSubmitParams() {
		return submitParams;
	}

	public void setSubmitParams(Map<String,Object> submitParams) {
		this.submitParams = submitParams;
	}

	public boolean isCancel() {
		return cancel;
	}

	/**
	 * Only stores the flag; it takes effect only when the code that raised the event checks
	 * isCancel afterwards.
	 */
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public Map<String, Object> getDynNodeInfo() {
		return dynNodeInfo;
	}

	public void setDynNodeInfo(Map<String, Object> dynNodeInfo) {
		this.dynNodeInfo = dynNodeInfo;
	}

	/**
	 * This override and those below it add no behaviour and just call CustomEventArgs or Object.
	 */
	@Override
	public String getEventName() {
		return super.getEventName();
	}
	@Override
	public String getKey() {
		return super.getKey();
	}
	@Override
	public String getEventArgs() {
		return super.getEventArgs();
	}
	@Override
	public Object getSource() {
		return super.getSource();
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * 是否展示提交确认弹窗
	 */
	public boolean isShowConfirmTips() {
		return showConfirmTips;
	}

	/**
	 * 控制是否展示提交确认弹窗
	 */
	public void setShowConfirmTips(boolean showConfirmTips) {
		this.showConfirmTips = showConfirmTips;
	}

	public void setNextUserTaskNodes(List<NextUserTaskNode> nextUserTaskNodes) {
		this.nextUserTaskNodes = nextUserTaskNodes;
	}
	/**
	 * Extra variables set separately from both constructors; null until setCustomVariables is
	 * called.
	 */
	private Map<String, Object> customVariables;

	public Map<String, Object> getCustomVariables() {
		return customVariables;
	}

	public void setCustomVariables(Map<String, Object> customVariables) {
		this.customVariables = customVariables;
	}

}
