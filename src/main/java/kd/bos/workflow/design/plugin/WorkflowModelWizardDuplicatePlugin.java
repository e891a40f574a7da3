/*
 * Copies an existing workflow model through a wizard form. When the form's data is created, it
 * reads the source model id from the "pkid" show parameter and loads that wf_model record. It
 * pre-fills the org unit, the bill name and the subprocess flag from that record, and stores the
 * bill id, business id and bill number in the page cache. When the OK button is clicked, it
 * validates the form and builds a property map from form fields and cached values. It passes that
 * map to the repository service to create the copy, opens the designer that matches the
 * "processType" parameter on the new model, and closes the wizard.
 */
package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

public class WorkflowModelWizardDuplicatePlugin extends WorkflowModelWizardBaseInfoPlugin implements ClickListener {

	protected static Log logger = LogFactory.getLog(WorkflowModelWizardDuplicatePlugin.class);

	private static final String BTNOK = "btnok";

	private static final String NAME = "name";

	private static final String PKID = "pkid";
	private static final String MODELS = "models";
	private static final String CATEGORY = "category";
	private static final String PRIMARYSUBPROCESS = "primarysubprocess";
	private static final String ISSUBPROCESS = "issubprocess";

	@Override
	public void registerListener(EventObject e) {
		// The OK button and the orgunitid lookup's before-select event both report to this plugin.
		addClickListeners(BTNOK);

		BasedataEdit fieldEdit = getView().getControl("orgunitid");
		fieldEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The base class runs first, so the values set by initControlValue are applied after
		// whatever it sets.
		super.afterCreateNewData(e);
		initControlValue();
		
	}

	private void initControlValue(){
		IFormView formView = getView();
		FormShowParameter parameter = formView.getFormShowParameter();
		Object id = parameter.getCustomParam(PKID);
		// The source model reference is kept in the MODELS field, and duplicateModel reads the
		// source id back from it.
		getView().getModel().setValue(MODELS, id);
		getView().setEnable(Boolean.FALSE, new String[] { CATEGORY });
		
		// If no wf_model record matches the id, only the MODELS field is set and nothing else is
		// pre-filled.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "wf_model");
		if (dynamicObject != null) {
			String billNumber = (String) dynamicObject.get("entrabill");
			String billId=(String) ((DynamicObject) dynamicObject.get("entrabillid")).get("id");
			String billName = ((DynamicObject) dynamicObject.get("entrabillid")).get("name").toString();
			DynamicObject orgUnit =(DynamicObject) dynamicObject.get("orgunitid");
			if (orgUnit != null) {
				getModel().setValue("orgunitid", orgUnit.getPkValue());
			}
			// The bill id and bill number are kept in the page cache rather than in fields;
			// duplicateModel reads them back from there when OK is clicked.
			getPageCache().put("entrabillid", billId);
			String businessId = (String) dynamicObject.get("businessid");
			getPageCache().put("businessid", businessId);
			getPageCache().put("entrabill", billNumber);
			getModel().setValue("entrabillname", billName);
			
			// For business flows the subprocess checkbox is hidden and never ticked. For other
			// flows, a source model marked "sub" starts with the box ticked.
			if(isBizFlow()) {
				this.getView().setVisible(false, new String[] { ISSUBPROCESS });
			}

			if (!isBizFlow() && "sub".equals(dynamicObject.getString(PRIMARYSUBPROCESS))) {//判断是否为子流程
				this.getModel().setValue(ISSUBPROCESS, true);
			}
			
			fillingValue(billName);
		}
	}
	
	@Override
	public void click(EventObject evt) {
		// The key is lowercased so it matches the lowercase BTNOK constant. Any other key is
		// passed on to the base class.
		String key = ((Control)evt.getSource()).getKey().toLowerCase();
		switch (key) {
		case BTNOK:
			duplicateModel();
			break;
		default:
			super.click(evt);
		}
	}

	private void duplicateModel() {
		IDataModel dataModel = getView().getModel();
		// If checkBaseData fails, nothing is copied and the wizard stays open.
		if(!checkBaseData()){
			return;
		}
		DynamicObject dob = (DynamicObject) dataModel.getValue(MODELS);
		// The source id is read before dob is reused for the org unit value.
		Long modelId = (Long) dob.getLong("id");
		Map<String, Object> duplicateProperties = new HashMap<String, Object>();
		duplicateProperties.put("key", dataModel.getValue("key"));
		duplicateProperties.put("name", dataModel.getValue(NAME));
        duplicateProperties.put("businessid", dataModel.getValue("businessid"));
		duplicateProperties.put("description", dataModel.getValue("description"));
		dob = (DynamicObject) dataModel.getValue("orgunitid");
		duplicateProperties.put("orgunitid", dob.get("id"));
		duplicateProperties.put("entrabillname", dataModel.getValue("entrabillname"));

		String entraBillId = (String) getPageCache().get("entrabillid");
		duplicateProperties.put("entrabillid", getPageCache().get("entrabillid"));
		duplicateProperties.put("entrabill", getPageCache().get("entrabill"));
		
		// The application id is looked up from the cached bill id, not from a form field.
		duplicateProperties.put("applicationid", WfUtils.getApplicationIdByBillId(entraBillId));
		// Only a ticked checkbox (Boolean.TRUE) gives "sub"; false or null gives "main".
		String primarySubProcessResult = "main";
		if (Boolean.TRUE.equals(dataModel.getValue(ISSUBPROCESS)))
			primarySubProcessResult = "sub";
		duplicateProperties.put(PRIMARYSUBPROCESS, primarySubProcessResult);
		try {
			RepositoryService service = getRepositoryService();

			// modelId now holds the id returned for the new copy, so the designer opens the copy
			// and not the source.
			modelId = service.dulicateAndSaveModel(modelId, duplicateProperties);
			String type = (String)getView().getFormShowParameter().getCustomParam("processType");
			// Only the exact name of ModelType.BizFlow opens the business flow designer. Any other
			// value, or a missing parameter, opens the audit flow designer.
			if (ModelType.BizFlow.name().equals(type)) {
				DesignerModelUtil.openBizFlowDesigner(modelId, this.getView());
			}else{
				DesignerModelUtil.openAuditFlowDesigner(modelId, this.getView());
			}
			this.getView().close();
		} catch (Exception e) {
			logger.error("流程模型复制失败", e);
			this.getView().showErrorNotification(
					ResManager.loadKDString("复制流程失败。", "WorkflowModelWizardDuplicatePlugin_1",
							"bos-wf-formplugin", new Object[0]));
		}
	}

}
