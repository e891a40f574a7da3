/*
 * Lets a user save the selected workflow designer node as a reusable node template. The savevector
 * button is made visible only inside the workflow designer, and not for start, end-none or
 * boundary-error nodes. Clicking it checks a specific permission and looks up an existing template
 * by number. If one exists with development type "D", the user chooses between overwriting it and
 * adding a new one; otherwise the copy-info form opens in add mode. When that form closes with a
 * Map, the node's basic info, properties, model type, stencil type, entity id and process type go
 * to the repository's "copy" strategy. An empty result counts as success.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;

public class WorkflowNodeTemplatePlugin extends AbstractWorkflowConfigurePlugin {

	protected static final String ENTITYNUMBER = "entityNumber";

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("savevector");
	}

	@Override
	public void initialize() {
		super.initialize();
		addHandleProperties("savevector");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Without a view or a parent view the button's visibility is left unchanged.
		if (this.getView() == null || this.getView().getParentView() == null) {
			return;
		}
		String formId = this.getView().getParentView().getFormShowParameter().getFormId();
		// For these three stencil types the button is not made visible here. For example, an
		// EndNoneEvent in the designer does not get it.
		boolean isShowSaveVector = "StartSignalEvent".equals(stencilType) || "EndNoneEvent".equals(stencilType)
				|| "BoundaryErrorEvent".equals(stencilType);
		if ("ide_workflowdesigner".equals(formId) && !isShowSaveVector) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "savevector" });
		}
	}

	/**
	 * The body is empty, so property changes on this form trigger no handling in this plugin.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
	}

	@Override
	public void click(EventObject evt) {
		
		Control ctl = (Control) evt.getSource();
		String key = ctl.getKey();
		// The key is compared as given, without lowercasing.
		if ("savevector".equals(key)) {
			// The user id from the request context is parsed to a long. The permission arguments
			// are passed as they stand.
			if (!PermissionServiceHelper.hasSpecificPerm(
					Long.parseLong(RequestContext.get().getUserId()),
					"a479ec06000000ac", "wf_nodetemplatelibrary", "0=KX5+QVF5+R")) {
				this.getView().showErrorNotification(ResManager.loadKDString("您没有“保存”的权限。",
						"WorkflowNodeTemplatePlugin_1", "bos-wf-formplugin", new Object[0]));
				return;
			}
			showCopyBasicInformation();
		}
	}

	private void showCopyBasicInformation() {
		String nodeTempalteNumber = getNodeTempalteNumber();
		// With no template number, the stencil type is used as the number. For example, an
		// AutoTask node with no template is looked up under "AutoTask".
		nodeTempalteNumber = WfUtils.isEmpty(nodeTempalteNumber) ? stencilType : nodeTempalteNumber;
		// 根据模板编码，检查节点模板是否存在
		QFilter[] nodeTempalteFilters = new QFilter[] { new QFilter("number", "=", nodeTempalteNumber) };
		List<NodeTemplateEntity> nodeTemplates = getRepositoryService()
				.findEntitiesByFilters("wf_nodetemplate", nodeTempalteFilters);

		// 若模板已存在且开发类型为D，则弹出确认窗口；否则直接弹出窗口
		if (nodeTemplates != null && !nodeTemplates.isEmpty() && "D".equals(nodeTemplates.get(0).getDevelopmentType())) {
			this.getView().showConfirm(
					ResManager.loadKDString("是否覆盖原有模板？", "AbstractWorkflowConfigurePlugin_3",
							"bos-wf-formplugin", new Object[0]),
					MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("nodeTemplateCopy"));
		} else {
			showCopyBasicInformationPage(true);
		}
	}

	/**
	 * 获取节点模板编码
	 */
	private String getNodeTempalteNumber() {
		// stencilTemplate takes priority; when it is empty, the "template" cell property is used.
		return WfUtils.isEmpty(stencilTemplate) ? (String) this.getCellProperties().getString("template") : stencilTemplate;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Yes opens the form in edit mode over the existing template, and No opens it in add mode.
		// Cancel, or any other callback id, does nothing.
		if ("nodeTemplateCopy".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			showCopyBasicInformationPage(false);
		} else if ("nodeTemplateCopy".equals(callBackId)
				&& MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
			showCopyBasicInformationPage(true);
		}
	}

	/**
	 * 显示页面
	 * 
	 * @param isAddNew
	 *            是否新增
	 */
	protected void showCopyBasicInformationPage(boolean isAddNew) {
		FormShowParameter parameter = this.getShowParameter("copyInfo", "wf_nodecopybasicinfo");
		if (!isAddNew) {
			// The template number is passed only in edit mode, with the same stencil-type fallback
			// as showCopyBasicInformation.
			parameter.setCustomParam("nodeTempalteNumber", WfUtils.isEmpty(getNodeTempalteNumber()) ? stencilType : getNodeTempalteNumber());
		}
		JSONObject cellProperties = (JSONObject) this.getCellProperties();

		// The node's entityNumber cell property is forwarded to the copy-info form.
		String entityNumber = (String) cellProperties.get(ENTITYNUMBER);
		parameter.setCustomParam(ENTITYNUMBER, entityNumber);
		parameter.setCustomParam("isNewAdd", isAddNew);

		// 设置页面状态---新增/编辑
		OperationStatus status = isAddNew ? OperationStatus.ADDNEW : OperationStatus.EDIT;
		parameter.setStatus(status);

		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String key = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();

		// Returned data that is null or not a Map, such as when the form is closed without
		// confirming, causes nothing to be saved.
		if ("copyInfo".equals(key) && returnData instanceof Map) {// 当为copyInfo页面且有回显参数时
			Object returnMap = returnData;
			Map<String, Object> nodeInformationMap = new HashMap<String, Object>();
			// 基本信息
			nodeInformationMap.put("basicInformation", returnMap);
			// 节点扩展属性
			Map<String, Object> newestProperties = this.getCellProperties();
			nodeInformationMap.put("newestProperties", newestProperties);

			nodeInformationMap.put("modelType", modelType);
			nodeInformationMap.put("stenciltype", stencilType);

			// 主实体
			String entityNumber = (String)DesignerModelUtil.getProperty(newestProperties, "entityNumber");
			// For AutoTask nodes, the entity id becomes the id of the bos_entityobject row whose
			// dentityid equals service.entityId. If no row matches, the entityNumber property is
			// kept.
			if("AutoTask".equals(stencilType)){
				String entityId = (String)DesignerModelUtil.getProperty(newestProperties, "service.entityId");
				QFilter[] filters = new QFilter[] {
						new QFilter("dentityid", "=", entityId)
				};
				
				DynamicObject entityNumberDynamicObject = QueryServiceHelper.queryOne("bos_entityobject", "id", filters);
				if(entityNumberDynamicObject!=null){
					entityNumber = entityNumberDynamicObject.getString("id");
				}
			}
			
			nodeInformationMap.put("entityid", entityNumber);

			String processType = (String)getProcessProperties().get("processType");
			nodeInformationMap.put("processType", processType);
			// An empty result means the template was added. A non-empty result is the failure
			// reason inserted into the error message.
			String result = getRepositoryService().addNodeTemplateByStrategy("copy", nodeInformationMap);

			// 判断是否添加节点模板成功
			if (WfUtils.isEmpty(result)) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("节点模板复制成功，请前往“节点模板>节点工具箱配置”使用。",
								"AbstractWorkflowConfigurePlugin_4", "bos-wf-formplugin", new Object[0]),
						3000);
				if (returnData instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
					String number = (String) returnDataMap.get("nodenumber");
					// A blank nodenumber skips the removal, but the operation log is still
					// written.
					if (WfUtils.isNotEmpty(number)) {
						DesignerModelUtil.removeModelExtendedMapByNumber(number, this.modelType);
					}
					
					// The returned node name fills the %s in the log message.
					WfUtils.addOpLog("ide_workflowdesigner", "copyInfo", 
							new MultiLangEnumBridge("节点复制", "WorkflowNodeTemplatePlugin_3","bos-wf-formplugin"),
							new MultiLangEnumBridge("[%s]节点复制成功","WorkflowNodeTemplatePlugin_4","bos-wf-formplugin"),
							returnDataMap.get("nodename"));
				}

			} else {
				this.getView().showErrorNotification(
						String.format(ResManager.loadKDString("节点模板复制失败，原因：%s。",
								"AbstractWorkflowConfigurePlugin_5", "bos-wf-formplugin", new Object[0]), result));
			}
		}
	}

}
