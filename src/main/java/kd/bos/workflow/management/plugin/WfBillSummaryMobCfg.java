/*
 * Drives a form for configuring a bill summary template. The user picks a bill type and a summary
 * template, and the template's inherit path sets the scene, which in turn decides which controls
 * are visible and which validation rules apply. Field rows in the entry grid are edited through a
 * modal field-configuration page, and the list it returns replaces the grid's rows. Each row's
 * show content is held both as a plain string and as a multi-language value, and the two are kept
 * in step on bind, on edit and before save. Save is cancelled when validateRules returns any
 * message, and in the mobile scene a successful save rebuilds runtime metadata through the
 * workflow service.
 */
package kd.bos.workflow.management.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.formula.FormulaEngine;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BillTypeField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.GeoPointField;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.design.util.BillSummaryUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BillSummaryType;

/**
 * Holds no instance state: every handler reads the scene, bill type and template number from the
 * model at the time it runs, so the order of events only matters through model values.
 */
public class WfBillSummaryMobCfg
	extends
	AbstractBasePlugIn {
	
	/**
	 * Entry column with the field id of a row's parent property; a row with a value here is a
	 * child property and is removed together with its parent in advConbarItemapDel.
	 */
	private static final String REF_PARENT_PROP_FIELD_ID = "refparentpropfieldid";
	
	/**
	 * Display name of the chosen template, while SUMMARYTPLNUM holds its number; the name is
	 * refreshed from the number in afterBindData.
	 */
	private static final String SUMMARYTPL = "summarytpl";
	
	private static final String SUMMARYTPLNUM = "summarytplnum";
	
	private static final String NUMBER = "number";
	
	private static final String BILLTYPE = "billtype";
	
	private static final String ENTRYENTITY = "entryentity";
	
	private static final String FIELDNAME = "fieldname";
	
	private static final String FIELDID = "fieldid";
	
	private static final String FIELDKEY = "fieldkey";
	
	private static final String FIELDTYPE = "fieldtype";
	
	private static final String ISHEADFIELD = "isheadfield";
	
	private static final String ENTRYLOCATION = "entrylocation";
	
	private static final String ENTRYLOCATIONID = "entrylocationid";
	
	private static final String ENTRYLOCATIONNAME = "entrylocationname";
	
	private static final String ISDEFAULTSHOW = "isdefaultshow";
	
	private static final String FIELDPERCENT = "fieldpercent";
	
	private static final String FONTCOLOR = "fontcolor";
	
	private static final String FONTSIZE = "fontsize";
	
	private static final String EDITABLE = "editable";
	
	private static final String AGGREGATEFUNCTION = "aggregatefunction";
	
	/**
	 * Inherit-path fragments for the mobile, flowchart and float-layer template families; the list
	 * filter matches on them, and propertyChanged tests them with contains in this order.
	 */
	private static final String MOBILEBILLSUMMARYTPLID = "/Y1MTDFYI0H0";
	
	private static final String FLOATCHARTBILLSUMMARYTPLID = "0DAJMH01ONG/";
	
	private static final String FlOATLAYERSUMMARYTPLID = "0CI/=D/PV8F0";
	
	private static final String INHERITPATH = "inheritpath";
	
	private static final String SCENE = "scene";

	private static final String SHOWCONTENT = "showcontent";

	/**
	 * Multi-language twin of SHOWCONTENT: one text per language plus a GLang entry, while
	 * SHOWCONTENT is the plain text shown in the grid column.
	 */
	public static final String SHOWCONTENT_MUL = "showcontent_mul";

	private static final String FLEXDEFAULTROWS = "flex_defaultrows";

	private static final String BOSFORMMETA = "bos_formmeta";

	private static final String BTN_CONFIGFIELD = "configfield";

    private static final String BTN_ADDNEWENTRY = "addnewentry";

	private static final String PANEL_TIPS = "tipspanel";

	@Override
	public void registerListener(EventObject e) {
		// Items clicked on advcontoolbarap and on tbmain both reach itemClick, which handles the
		// configure-field and delete items.
		this.addItemClickListeners(new String[] { "advcontoolbarap" });
		// The template and show-content fields use click listeners, which click routes by control
		// key.
		this.addClickListeners(new String[] { SUMMARYTPL, SHOWCONTENT });

		this.addItemClickListeners(new String[] { "tbmain" });
	}

	@Override
	public void afterBindData(EventObject e) {

		// The template name is looked up again only when adding or editing; in other statuses the
		// stored name is shown as it is.
		if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())
				|| OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
			String summaryTplNum = (String) this.getModel().getValue(SUMMARYTPLNUM);
			// When no template is set, or it no longer exists, only the name refresh is skipped.
			if (StringUtils.isNotBlank(summaryTplNum)) {
				// The template is read from bos_formmeta by its number, so the shown name follows
				// the template's current localized name rather than whatever was stored.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(BOSFORMMETA,
						new QFilter[] { new QFilter(NUMBER, "=", summaryTplNum) });
				if (dynamicObject != null) {
					String summaryTpl = dynamicObject.getLocaleString("name").getLocaleValue();
					this.getModel().setValue(SUMMARYTPL, summaryTpl);
				}
			}

		}
		// Visibility follows the stored scene: default rows are shown only for mobile; card scenes
		// show the add-row button and tips and hide configure-field; stacked card shows tips and
		// keeps configure-field.
		String scene = (String) this.getModel().getValue(SCENE);
		if (!BillSummaryType.mobileSummary.name().equals(scene)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { FLEXDEFAULTROWS });
		}
		if (BillSummaryUtil.isBillRelationCardSummary(scene)) {
			this.getView().setVisible(Boolean.TRUE, new String[] { BTN_ADDNEWENTRY, "tipspanel" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "configfield"});
		}
        if(BillSummaryUtil.isBillRelationStackedCardSummary(scene)) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "tipspanel" });
        }

        // 控制移动单据样式配置是否可编辑
        if (!WfConfigurationUtil.getMBillSummaryIsEdit()) {
            // When the global configuration does not allow editing mobile summaries, the editable
            // column's vi property is switched off for the whole grid.
            EntryGrid entry = (EntryGrid) this.getControl(ENTRYENTITY);
            entry.setColumnProperty(EDITABLE, "vi", Boolean.FALSE);
        }

        // Runs last so the two show-content values of each row are reconciled after the view
        // setup, with one grid refresh at its end.
        initContentByMulLang();
    }

	@Override
	public void click(EventObject evt) {
		// Only the template and show-content fields registered in registerListener get here; any
		// other key does nothing.
		String key = ((Control) evt.getSource()).getKey();
		if (SUMMARYTPL.equals(key)) {
			this.selectBillSummaryTpl();
		} else if (SHOWCONTENT.equals(key)) {
			this.editShowContent(key);
		}
	}

	/**
	 * Reconciles the two show-content values of each row. A row whose multi-language value has no
	 * non-empty text gets one built from the plain text, stored under the request language and
	 * under GLang; otherwise the plain text is overwritten with the multi-language value's
	 * toString. Example: plain "Amount" with an empty multi-language value becomes {currentLang:
	 * "Amount", GLang: "Amount"}; a null plain text is first turned into "".
	 */
	private void initContentByMulLang() {
		EntryGrid control = (EntryGrid) this.getControl(ENTRYENTITY);
		EntryData entryData = control.getEntryData();
		for (DynamicObject dataEntity : entryData.getDataEntitys()) {
			ILocaleString localeString = (ILocaleString) dataEntity.getLocaleString(SHOWCONTENT_MUL);
			String showContent = Optional.ofNullable((String) dataEntity.get(SHOWCONTENT)).orElseGet(() -> "");
			if (emptyLocaleString(localeString)) {
				LocaleString contentMul = new LocaleString();
				contentMul.put(RequestContext.get().getLang().name(), showContent);
				contentMul.put("GLang", showContent);
				dataEntity.set(SHOWCONTENT_MUL, contentMul);
			} else {
				// 将多语设置的值设置给默认值
				dataEntity.set(SHOWCONTENT, localeString.toString());
			}
		}
		// The rows were changed on the entry data entities rather than through setValue, so the
		// grid is pushed to the client explicitly.
		this.getView().updateView(ENTRYENTITY);
	}

	/**
	 * Null, an empty map, or a map whose values are all null or empty count as empty; for example
	 * {zh_CN: "", GLang: null} is empty, while a single non-empty language makes it non-empty.
	 */
	private boolean emptyLocaleString(ILocaleString localeString) {
		if (localeString == null || localeString.isEmpty()) {
			return true;
		}
		for (String value : localeString.values()) {
			if (StringUtils.isNotEmpty(value)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Opens the wf_billsubject_light_mul editor as a modal with the bill's entity number and, when
	 * present, the current multi-language value serialized to JSON; the result returns to
	 * closedCallBack under the action id passed in as key.
	 */
	private void editShowContent(String key) {
		Object tpl = this.getModel().getValue("summarytplnum");
		// Stacked-card templates take typed text only, so the editor is not opened and a tip is
		// shown instead.
		if (BillSummaryUtil.isBillRelationStackedCardSummaryForm(tpl)) {
			this.getView().showTipNotification(ResManager.loadKDString("当前模板仅支持输入，不支持选择表达式。 ",
					"WfBillSummaryMobCfg_16", "bos-wf-formplugin", new Object[0]));
			return;
		}
		Map<String, Object> params = new HashMap<>();
		DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(BILLTYPE);
		params.put("entityNumber", dynamicObject.get(NUMBER));
		params.put("FROM", "MSG");
		ILocaleString value = (ILocaleString) this.getModel().getValue(SHOWCONTENT_MUL);
		// The value parameter is added only when there is existing content, so an empty value
		// reaches the editor as no value at all.
		if (WfUtils.isNotEmpty(value)) {
			params.put("value", SerializationUtils.toJsonString(value));
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCloseCallBack(new CloseCallBack(this, key));
		parameter.setFormId("wf_billsubject_light_mul");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParams(params);
		parameter.setCloseCallBack(new CloseCallBack(this, key));
		parameter.setCaption(ResManager.loadKDString("显示内容 ", "WfBillSummaryMobCfg_11",
				"bos-wf-formplugin", new Object[0]));
		parameter.setHasRight(true);
		// The ignore-license flag is added to the same custom-parameter map that was set above.
		parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
		this.getView().showForm(parameter);
	}

	/**
	 * Opens the wf_choosebillsummary list over bos_formmeta, limited to templates the process type
	 * allows; the chosen template comes back under choosebillsummary.
	 */
	private void selectBillSummaryTpl() {
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(BOSFORMMETA, false);
		listShowParameter.setCaption(ResManager.loadKDString("单据摘要模板列表",
				"WfBillSummaryMobCfg_2", "bos-wf-formplugin", new Object[0]));
		listShowParameter.setFormId("wf_choosebillsummary");
		listShowParameter.setCloseCallBack(new CloseCallBack(this, "choosebillsummary"));
		ListFilterParameter filterParameter = new ListFilterParameter();
		QFilter qFilter1 = new QFilter(INHERITPATH, "match", MOBILEBILLSUMMARYTPLID);
		QFilter qFilter2 = new QFilter(INHERITPATH, "match", FLOATCHARTBILLSUMMARYTPLID);
		QFilter qFilter3 = new QFilter(INHERITPATH, "match", FlOATLAYERSUMMARYTPLID);
		QFilter cardFilter = new QFilter("id", "=", "1M=9GUOBIYOA");
        QFilter stackedCardFilter = new QFilter("id", "=", "1WU107IES6MG");

		// The process type is read from the parent view's show parameters, so this form must be
		// opened from a view that passes processType.
		String processType = (String) this.getView().getParentView().getFormShowParameter()
				.getCustomParam("processType");
        // Audit flows may use only the mobile family; any other process type, including none, also
        // gets the flowchart and float-layer families and the two card templates picked by id.
        if (ProcessType.AuditFlow.name().equals(processType)) {
            filterParameter.setFilter(qFilter1);
        } else {
            filterParameter.setFilter(qFilter1.or(qFilter2.or(qFilter3)).or(cardFilter).or(stackedCardFilter));
        }

		// The current template number is passed both as the only select field and as the value
		// parameter; it is null when no template is chosen yet.
		List<String> selectFields = new ArrayList<>();
		selectFields.add((String) this.getModel().getValue(SUMMARYTPLNUM));
		filterParameter.setSelectFields(selectFields);
		listShowParameter.setListFilterParameter(filterParameter);
		listShowParameter.setCustomParam("value", this.getModel().getValue(SUMMARYTPLNUM));
		this.getView().showForm(listShowParameter);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();

		// Items other than configure-field and row delete match no case and are ignored.
		switch (key) {
		case BTN_CONFIGFIELD:
			this.showConfigFieldPage();
			break;
		case "advconbaritemap_del":
			this.advConbarItemapDel();
			break;
		}
	}

	/**
	 * A bill type must be chosen first. The page receives the bill type object, the scene and a
	 * snapshot of the current rows, and returns the full new row list under configfieldcallback.
	 */
	private void showConfigFieldPage() {
		DynamicObject billType = (DynamicObject)this.getModel().getValue(BILLTYPE);
		if (billType == null) {
			this.getView().showMessage(ResManager.loadKDString("请先选择“单据”。", "WfBillSummaryMobCfg_3",
					"bos-wf-formplugin", new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("wf_configfield");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam(BILLTYPE, billType);
		formShowParameter.setCustomParam(SCENE, this.getModel().getValue(SCENE));
		List<Map<String, Object>> configFields = this.getConfigFields();
		formShowParameter.setCustomParam("configfields", configFields);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "configfieldcallback"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Copies each entry row, in grid order, into a map keyed by column name. The entry-location
	 * name and the parent-property id are not copied, though the callback reads both from the
	 * returned maps.
	 */
	private List<Map<String, Object>> getConfigFields() {
		List<Map<String, Object>> configFields = new ArrayList<>();
		DynamicObjectCollection fields = this.getModel().getEntryEntity(ENTRYENTITY);
		Map<String, Object> map;
		for (DynamicObject field : fields) {
			map = new HashMap<>();
			map.put(FIELDNAME, field.get(FIELDNAME));
			map.put(FIELDID, field.get(FIELDID));
			map.put(FIELDKEY, field.get(FIELDKEY));
			map.put(FIELDTYPE, field.get(FIELDTYPE));
			map.put(ISHEADFIELD, field.get(ISHEADFIELD));
			map.put(ENTRYLOCATION, field.get(ENTRYLOCATION));
			map.put(ENTRYLOCATIONID, field.get(ENTRYLOCATIONID));
			map.put(ISDEFAULTSHOW, field.get(ISDEFAULTSHOW));
			map.put(FIELDPERCENT, field.get(FIELDPERCENT));
			map.put(FONTCOLOR, field.get(FONTCOLOR));
			map.put(FONTSIZE, field.get(FONTSIZE));
			map.put(EDITABLE, field.get(EDITABLE));
			map.put(SHOWCONTENT, field.get(SHOWCONTENT));
			map.put(SHOWCONTENT_MUL, field.get(SHOWCONTENT_MUL));
			map.put(AGGREGATEFUNCTION, field.get(AGGREGATEFUNCTION));
			configFields.add(map);
		}
		return configFields;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Each branch acts only on a non-null return. The configure-field result replaces the
		// grid: an empty list just clears it, while a non-empty list clears it and creates one row
		// per map, using the list index i as the row number.
		if (e.getReturnData() != null && "configfieldcallback".equals(e.getActionId())) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> configFields = (List<Map<String, Object>>) e.getReturnData();
			if ((configFields != null) && !configFields.isEmpty()) {
				this.getModel().deleteEntryData(ENTRYENTITY);
				// The batch is written in the model's init mode, between beginInit and endInit, so
				// the values load as initial row data and not as edits made one cell at a time.
				this.getModel().beginInit();
				TableValueSetter setter = new TableValueSetter(new String[0]);
				Map<String, Object> field;
				for (int i = 0; i < configFields.size(); i++) {
					field = configFields.get(i);
					setter.set(FIELDKEY, field.get(FIELDKEY), i);
					setter.set(FIELDID, field.get(FIELDID), i);
					setter.set(FIELDNAME, field.get(FIELDNAME), i);
					setter.set(ISHEADFIELD, field.get(ISHEADFIELD), i);
					setter.set(FIELDTYPE, field.get(FIELDTYPE), i);
					setter.set(ENTRYLOCATION, field.get(ENTRYLOCATION), i);
					setter.set(ENTRYLOCATIONID, field.get(ENTRYLOCATIONID), i);
					setter.set(ENTRYLOCATIONNAME, field.get(ENTRYLOCATIONNAME), i);
					setter.set(ISDEFAULTSHOW, field.get(ISDEFAULTSHOW), i);
					setter.set(FIELDPERCENT, field.get(FIELDPERCENT), i);
					setter.set(FONTCOLOR, field.get(FONTCOLOR), i);
					setter.set(FONTSIZE, field.get(FONTSIZE), i);
					setter.set(EDITABLE, field.get(EDITABLE), i);
					setter.set(SHOWCONTENT, field.get(SHOWCONTENT), i);
					// After the round trip through the page the multi-language value may arrive as
					// a JSONObject or a plain value, so toLocalSting turns it back into an
					// ILocaleString.
					setter.set(SHOWCONTENT_MUL, toLocalSting(field.get(SHOWCONTENT_MUL)), i);
					setter.set(AGGREGATEFUNCTION, field.get(AGGREGATEFUNCTION), i);
					setter.set(REF_PARENT_PROP_FIELD_ID, field.get(REF_PARENT_PROP_FIELD_ID), i);
				}
				AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
				model.batchCreateNewEntryRow(ENTRYENTITY, setter);
				model.endInit();
				// Rows made by batchCreateNewEntryRow in init mode are sent to the client only by
				// this explicit refresh.
				getView().updateView(ENTRYENTITY);
			} else {
				this.getModel().deleteEntryData(ENTRYENTITY);
			}
		} else if (e.getReturnData() != null && "choosebillsummary".equals(e.getActionId())) {
			// The name is set before the number; propertyChanged reacts to the number by loading
			// the template, setting the scene and clearing the rows.
			JSONObject ret = (JSONObject) e.getReturnData();
			Object formId = ret.get("formnumber");
			this.getModel().setValue(SUMMARYTPL, ret.get("formname"));
			this.getModel().setValue(SUMMARYTPLNUM, formId);
			// Choosing either card template clears the grid here as well, since its rows are
			// entered by hand.
			if (BillSummaryUtil.isBillRelationCardSummaryForm(formId)
					|| BillSummaryUtil.isBillRelationStackedCardSummaryForm(formId)) {
				getModel().deleteEntryData(ENTRYENTITY);
			}
		} else if (e.getReturnData() != null && SHOWCONTENT.equals(e.getActionId())) {
			@SuppressWarnings("unchecked")
			Map<String, Object> ret = (Map<String, Object>) e.getReturnData();
			// The editor returns the subject as a multi-language value; the multi-language field
			// gets it as is and the plain field gets its toString.
			ILocaleString customSubject = (ILocaleString) ret.get("customSubject");
			this.getModel().setValue(SHOWCONTENT_MUL, customSubject);
			this.getModel().setValue(SHOWCONTENT, customSubject.toString());
		}
	}
	
	/**
	 * Null stays null; a JSONObject is read as a language-to-text map; any other value becomes a
	 * LocaleString made from its string form, so "Amount" gives new LocaleString("Amount").
	 */
	public ILocaleString toLocalSting(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof JSONObject) {
			JSONObject json = (JSONObject) o;
			Map map = (Map) json.toJavaObject(Map.class);
			return LocaleString.fromMap(map);
		}
		return new LocaleString(o + "");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldId = e.getProperty().getName();
		// A new bill type clears all rows, because each row names a field of the old bill.
		if (BILLTYPE.equals(fieldId)) {
			this.resetConfigFields();
		}
		else if (SUMMARYTPLNUM.equals(fieldId)) {
			String summaryTplNum = (String) this.getModel().getValue(SUMMARYTPLNUM);
			QFilter qFilter = new QFilter(NUMBER, "=", summaryTplNum);
			// Only inheritpath is loaded. The three family fragments are tried in order with
			// contains, then the two card checks run on the loaded object; when none match, the
			// scene and visibility keep their old values, but the rows are still cleared below.
			DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(BOSFORMMETA, INHERITPATH,
					new QFilter[] { qFilter });
			String inheritPath = billInfo.getString("inheritpath");
			if ((inheritPath != null)&& inheritPath.contains(MOBILEBILLSUMMARYTPLID)) {
				this.getModel().setValue(SCENE, BillSummaryType.mobileSummary.name());
				this.getView().setVisible(Boolean.FALSE, new String[] { BTN_ADDNEWENTRY, "tipspanel" });
				this.getView().setVisible(Boolean.TRUE, new String[] {FLEXDEFAULTROWS, BTN_CONFIGFIELD });
			}
			else if ((inheritPath != null) && inheritPath.contains(FLOATCHARTBILLSUMMARYTPLID)) {
				this.getModel().setValue(SCENE, BillSummaryType.flowchartSummary.name());
				this.getView().setVisible(Boolean.FALSE, new String[] {FLEXDEFAULTROWS, BTN_ADDNEWENTRY, "tipspanel" });
				this.getView().setVisible(Boolean.TRUE, new String[] { BTN_CONFIGFIELD });
			}
			else if ((inheritPath != null) && inheritPath.contains(FlOATLAYERSUMMARYTPLID)) {
				this.getModel().setValue(SCENE, BillSummaryType.floatlayerSummary.name());
				this.getView().setVisible(Boolean.FALSE, new String[] {FLEXDEFAULTROWS, BTN_ADDNEWENTRY, "tipspanel" });
				this.getView().setVisible(Boolean.TRUE, new String[] { BTN_CONFIGFIELD });
			} else if (BillSummaryUtil.isBillRelationCardSummary(billInfo)) {
				this.getModel().setValue(SCENE, BillSummaryType.billRelationCardSummary.name());
				this.getView().setVisible(Boolean.FALSE, new String[] {FLEXDEFAULTROWS, BTN_CONFIGFIELD });
				this.getView().setVisible(Boolean.TRUE, new String[] { BTN_ADDNEWENTRY, "tipspanel" });
			} else if (BillSummaryUtil.isBillRelationStackedCardSummary(billInfo)) {
                this.getModel().setValue(SCENE, BillSummaryType.billRelationStackedCardSummary.name());
                this.getView().setVisible(Boolean.FALSE, new String[] {FLEXDEFAULTROWS, BTN_ADDNEWENTRY });
                this.getView().setVisible(Boolean.TRUE, new String[] { BTN_CONFIGFIELD, "tipspanel" });
            }

            this.resetConfigFields();
		} else if (SHOWCONTENT.equals(fieldId)) {
			// Typing in the plain column writes the new text into the multi-language value for the
			// request language, and into GLang only when that key already exists. Example: typing
			// "Total" under zh_CN with {zh_CN: "Sum", GLang: "Sum"} gives {zh_CN: "Total", GLang:
			// "Total"}. The value object is changed in place, without setValue.
			Object newValue = e.getChangeSet()[0].getNewValue();
			ILocaleString contentMul = (ILocaleString) this.getModel().getValue(SHOWCONTENT_MUL);
			contentMul.put(RequestContext.get().getLang().name(), newValue + "");
			if (contentMul.containsKey("GLang")) {
				contentMul.put("GLang", newValue + "");
			}
		}
	}

	/**
	 * Clears every row of the field grid; used when the bill type or the template changes.
	 */
	private void resetConfigFields() {
		this.getModel().deleteEntryData(ENTRYENTITY);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {
            // Any message cancels the save, and showOperationResult displays all of them at once.
            List<String> resultList = this.validateRules();
            if (CollectionUtils.isNotEmpty(resultList)) {
                args.setCancel(true);
                //显示检验结果
                this.showOperationResult(resultList);
            }else{
				// On a valid save the name gets a text for each supported language, and an empty
				// language falls back to the name's locale value; e.g. {zh_CN: "Sum"} with zh_CN
				// and en_US supported becomes {zh_CN: "Sum", en_US: "Sum"}.
				OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
				ILocaleString content = new LocaleString();
				for (Lang lang : WfUtils.getSupportLangs()) {
					if(WfUtils.isEmpty(name.get(lang.name()))){
						content.put(lang.name(), name.getLocaleValue());
					}else{
						content.put(lang.name(), name.get(lang.name()));
					}
				}
				this.getModel().setValue("name",content);
			}

			// Runs whether or not the save was cancelled: a row whose plain content is empty takes
			// it from the multi-language value's toString.
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
			for (DynamicObject item : entryEntity) {
				if (StringUtils.isEmpty(item.getString(SHOWCONTENT))) {
					ILocaleString localeString = item.getLocaleString(SHOWCONTENT_MUL);
					item.set(SHOWCONTENT, localeString.toString());
				}
			}
		} else if (args.getSource() instanceof NewEntry) {
			// New rows need a bill type, because their fields come from that bill.
			if (this.getModel().getValue(BILLTYPE) == null) {
				args.setCancel(true);
				this.getView().showMessage(ResManager.loadKDString("请先选择“单据”。", "WfBillSummaryMobCfg_3",
						"bos-wf-formplugin", new Object[0]));
			}
		}


    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Only the mobile scene acts here, and only after a successful save.
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String scene = (String) this.getModel().getValue(SCENE);
		if(!BillSummaryType.mobileSummary.name().equals(scene)){
			return;
		}
		if ("save".equals(operate.getType()) && args.getOperationResult().isSuccess()) {
			DynamicObject billSummaryConfigObjects = (DynamicObject) getModel().getDataEntity();
			IWorkflowService wfService = (IWorkflowService) ServiceFactory.getService(IWorkflowService.class);
			// The whole data entity of this form is passed to the workflow service to rebuild the
			// runtime metadata of the summary configuration.
			wfService.rebuildBillSummaryConfigRuntimeMeta(billSummaryConfigObjects);
		}
	}

    /**
     * Collects every message instead of stopping at the first; an empty list means the save may go
     * ahead.
     */
    private List<String> validateRules(){
        List<String> errList = Lists.newArrayList();
        //开发平台和单据摘要列表编码不能重复
        String number = (String) this.getModel().getValue(NUMBER);
        if(MetadataDao.checkNumber(number)) {
            errList.add(ResManager.loadKDString("开发平台或单据摘要列表存在编码重复。","WfBillSummaryMobCfg_4","bos-wf-formplugin"));
        }
        // A null or empty number skips the suffix check; the duplicate-number check above runs in
        // every case.
        if (WfUtils.isNotEmpty(number) && number.endsWith("_mob")) {
            errList.add(ResManager.loadKDString("“编码”不能以“_mob”结尾。","WfBillSummaryMobCfg_17","bos-wf-formplugin"));
        }
        String scene = (String) this.getModel().getValue(SCENE);
        //校验实体字段
        List<String> fieldKeys = new ArrayList<>();

        // No rows at all gives a single message, and none of the per-field checks run.
        DynamicObjectCollection configFields = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        if(configFields ==null || configFields.isEmpty()){
            errList.add(ResManager.loadKDString("请按要求填写“字段信息”。","WfBillSummaryMobCfg_5","bos-wf-formplugin"));
        }else{
            //单据头字段个数
            int headField = 0;
            //各分录字段个数
            Map<String,Integer> entryColumn = new HashMap<String,Integer>();

            // The first pass gathers every field key for the later cross-checks and counts header
            // fields and entry fields per entry location; rows head, head, e1, e1, e2 give
            // headField 2 and {e1: 2, e2: 1}. In the float-layer scene each entry row adds its own
            // message, so two entry rows give the same text twice.
            Iterator fieldIterator=configFields.iterator();
            while(fieldIterator.hasNext() ) {
                DynamicObject dynamicObject =(DynamicObject) fieldIterator.next();
                fieldKeys.add(dynamicObject.getString(FIELDKEY));
                if(dynamicObject.getBoolean(ISHEADFIELD)){
                    headField++;
                    continue;
                }else{
                    //浮动层单据摘要不能选分录字段。
                    if(BillSummaryType.floatlayerSummary.name().equals(scene)){
                        errList.add(ResManager.loadKDString("浮动层单据摘要不能选分录字段。","WfBillSummaryMobCfg_15","bos-wf-formplugin"));
                    }
                    String entryKey = dynamicObject.getString(ENTRYLOCATION);
                    Integer integer = entryColumn.get(entryKey);
                    if(integer != null){
                        integer ++;
                        entryColumn.put(entryKey, integer);
                    }else{
                        entryColumn.put(entryKey,1);
                    }
                }
            }

            //所有字段信息
            String entityNum = (String) this.getModel().getValue("billtype_Id");
            MetadataReader reader = new MetadataReader();
            String entityId = reader.loadIdByNumber(entityNum, MetaCategory.Entity);
            EntityMetadata entityMetadata =(EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            List<EntityItem<?>> items=entityMetadata.getItems();
            // Items are indexed by key so that each row's fieldkey and each formula variable can
            // be looked up directly.
            Map<String, EntityItem<?>> mapItems= new HashMap<String, EntityItem<?>>(items.size());
            for (EntityItem<?> item: items) {
                mapItems.put(item.getKey(), item);
            }

            // The second pass runs after fieldKeys is complete, so the dependency checks below see
            // every configured key regardless of row order.
            fieldIterator=configFields.iterator();
            while(fieldIterator.hasNext() ) {
                DynamicObject dynamicObject =(DynamicObject) fieldIterator.next();
                String fieldName=dynamicObject.getString(FIELDNAME);
                String fieldPercent = dynamicObject.getString(FIELDPERCENT);

                if(StringUtils.isNotBlank(fieldPercent)){
                    // A blank width is allowed. Otherwise it must be 1–3 digits plus px or 1–2
                    // digits plus %: "120px" and "30%" pass, while "100%", "30.5%" and "1000px"
                    // fail.
                    boolean percentIsMatch = Pattern.matches("^[0-9]{1,3}px$", fieldPercent);
                    if(!percentIsMatch){
                        percentIsMatch = Pattern.matches("^[0-9]{1,2}%$", fieldPercent);
                        if(!percentIsMatch){
                            errList.add(
                                    String.format(
                                    ResManager.loadKDString("字段“%1$s”的“字段占比”只能是整数，例如30%2$s或30px。", "WfBillSummaryMobCfg_7",
                                            "bos-wf-formplugin"),fieldName,'%'));
                        }
                    }
                }
                String fontColor = dynamicObject.getString(FONTCOLOR);
                if(StringUtils.isNotBlank(fontColor)){
                    // Only the leading # is checked, so any text after it is accepted.
                    if(!fontColor.startsWith("#")){
                        errList.add(String.format(ResManager.loadKDString("字段“%s”的颜色必须以“#”开头，比如“#ffffff”。",
                                "WfBillSummaryMobCfg_8","bos-wf-formplugin"),fieldName));
                    }
                }
                String fontSize=dynamicObject.getString(FONTSIZE);
                if(StringUtils.isNotBlank(fontSize)){
                    // The font size is parsed as an integer; below 0 and above 30 each add a
                    // message, so 0 and 30 both pass.
                    int parseInt = Integer.parseInt(fontSize);
                    if(parseInt<0){
                        errList.add(String.format(ResManager.loadKDString("字段 %s 字体大小必须正数，比如12。","WfBillSummaryMobCfg_9","bos-wf-formplugin"),fieldName));
                    }
                    if(parseInt>30){
                        errList.add(String.format(ResManager.loadKDString("字段“%s”的字号最大可设置为30。", "WfBillSummaryMobCfg_10","bos-wf-formplugin"),fieldName));
                    }
                }

                // Dependency and must-input checks apply only to the mobile scene.
                if(BillSummaryType.mobileSummary.name().equals(scene)){
                    //关联字段存在未选中
                    String fieldKey = dynamicObject.getString(FIELDKEY);
                    EntityItem<?> entityItem = mapItems.get(fieldKey);


                    // When this item refers to another field of the entity and that field exists,
                    // that field's key must also be configured; otherwise a message names both
                    // fields.
                    String refBaseFieldId = WFBillSummaryUtil.getRefPropFieldId(entityItem);
                    if (WfUtils.isNotEmpty(refBaseFieldId)) {
                        Field<?> fieldById = entityMetadata.getFieldById(refBaseFieldId);
                        if (null != fieldById) {
                            if (!fieldKeys.contains(fieldById.getKey())) {
                                errList.add(
                                        String.format(
                                        ResManager.loadKDString("“%1$s”关联的字段“%2$s”需要一起使用。", "WfBillSummaryMobCfg_12","bos-wf-formplugin"), fieldName, fieldById.getName()));
                            }
                        }
                    }

					// 当设置了字段可编辑，且字段开启了必填属性，则校验必填条件表达式用到的字段，都需要包含在摘要模板中
					if (dynamicObject.getBoolean(EDITABLE) && entityItem instanceof Field) {
						// The check applies only to rows marked editable whose field is a
						// must-input field with a RuleCondition formula.
						Field field = (Field) entityItem;
						if (field.isMustInput()) {
							Map<String, Object> mustInputConditionObj = field.getMustInputCondition();
							if (WfUtils.isNotEmptyForMap(mustInputConditionObj)
									&& Objects.nonNull(mustInputConditionObj.get("RuleCondition"))) {
								// Each formula variable not among the configured keys adds one
								// message: the first wording when the field is of a kind the
								// mobile summary cannot hold (bill reference, avatar, bill type,
								// flex, geo point, or a large text in largeText editing mode), the
								// second wording otherwise, including keys not found in the
								// entity.
								String[] vars =
										FormulaEngine.extractVariables(String.valueOf(mustInputConditionObj.get("RuleCondition")));
								for (String fieldKeyVar : vars) {
									if (fieldKeys.contains(fieldKeyVar)) {
										continue;
									}
									EntityItem<?> entryItemField = mapItems.get(fieldKeyVar);
									if (entryItemField instanceof Field
											&& (entryItemField instanceof RefBillField
											|| entryItemField instanceof UserAvatarField
											|| entryItemField instanceof BillTypeField
											|| entryItemField instanceof FlexField
											|| entryItemField instanceof GeoPointField
											|| entryItemField instanceof LargeTextField
											&& "largeText".equals(((LargeTextField) entryItemField).getEditingMode()))) {
										errList.add(String.format(ResManager.loadKDString(
												"请检查“%1$s”的必录条件是否引用了移动单据摘要不支持配置的字段。",
												"WfBillSummaryMobCfg_18", "bos-wf-formplugin"), field.getName(), fieldKeyVar));
									} else {
										errList.add(String.format(ResManager.loadKDString(
												"请检查是否未配置“%1$s”必录条件引用的字段。", "WfBillSummaryMobCfg_19",
												"bos-wf-formplugin"), field.getName()));
									}
								}
							}
						}
					}

                }
            }
            // Flowchart limits: a header count of 40 already adds the message, and any entry
            // location with 31 or more fields adds one message naming that location.
            if(BillSummaryType.flowchartSummary.name().equals(scene)){
                        if(headField>=40) {
                            errList.add(ResManager.loadKDString("单据头字段不能超过40个。","WfBillSummaryMobCfg_13","bos-wf-formplugin"));
                        }
                        Iterator entryIterator = entryColumn.entrySet().iterator();
                        while(entryIterator.hasNext()) {
                            Map.Entry<String, Integer> entry = (Map.Entry)entryIterator.next();
                            if(entry.getValue() >30) {
                                errList.add(String.format(ResManager.loadKDString("分录(%s)字段不能超过30个。","WfBillSummaryMobCfg_14","bos-wf-formplugin"),entry.getKey()));
                            }
                        }
            }
        }

        return errList;
    }

    /**
     * A single message goes to an error notification; two or more open bos_operationresult as a
     * modal with no title bar, a failure title, the messages as a JSON array and a hint line.
     */
    private void showOperationResult(List<String> errList) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.setPageId(UUID.randomUUID().toString());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(false);
        JSONArray jsonArray = new JSONArray();
        int errorSize = 0;
        Iterator errIterator = errList.iterator();
        HashMap<String,Object> customParams=new HashMap<>(8);
        while(errIterator.hasNext()) {
            String errMsg = (String)errIterator.next();
            jsonArray.add(errMsg);
            ++errorSize;
        }
        if (errorSize == 1){
            this.getView().showErrorNotification(jsonArray.get(0).toString());
            return;
        }
        customParams.put("title", ResManager.loadKDString("保存失败","WfBillSummaryMobCfg_20","bos-wf-formplugin"));
        customParams.put("errorMsg",jsonArray);
        customParams.put("message",ResManager.loadKDString("请根据校验结果调整配置后重新保存。","WfBillSummaryMobCfg_21","bos-wf-formplugin"));
        customParams.put("hasMore",false);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

	/**
	 * Deletes the selected rows and, outside the stacked-card scene, also the child-property rows
	 * that refer to a deleted row's field.
	 */
	private void advConbarItemapDel() {
        AbstractGrid grid = (AbstractGrid)this.getView().getControl(ENTRYENTITY);
        int[] rows = grid.getEntryState().getSelectedRows();
        DynamicObjectCollection fields = this.getModel().getEntryEntity(ENTRYENTITY);
        // No selection or no rows gives the standard not-selected tip and deletes nothing.
        if (rows == null || rows.length == 0 || null == fields || fields.isEmpty()) {
            StandardTips.view(getView()).notSelectRow();
            return;
        }
        // In the stacked-card scene the loop below collects nothing, so the selected rows are
        // deleted directly at the empty-builder check.
        boolean isStackedCardTpl = BillSummaryUtil.isBillRelationStackedCardSummary(String.valueOf(this.getModel().getValue(SCENE)));
        Set rowsForRefChildPropFieldSet = new HashSet<>(rows.length);
        StringBuilder refParentPropFieldIdsSb = new StringBuilder();
        Object refParentPropFieldIdsObj = null;
        Object fieldType = null;
        // Selected indexes are scanned in order, and the first negative index ends the scan.
        for (int row : rows) {
            if(row < 0){
                break;
            }
            // Each scanned row is marked for deletion. Only base data, currency, item class, radio
            // group and unit fields that have no parent property of their own add their field id,
            // followed by a comma.
            if(!isStackedCardTpl){
                rowsForRefChildPropFieldSet.add(row);
                //只要被删除的行，是可能被其它行所关联的。
                fieldType = this.getModel().getValue(FIELDTYPE, row);
                //货币、基础资料属性、单位、单选、项目分类才可能存在子属性
                if ("BasedataField".equals(fieldType) || "CurrencyField".equals(fieldType)
                        || "ItemClassTypeField".equals(fieldType)
                        || "RadioGroupField".equals(fieldType)
                        || "UnitField".equals(fieldType)) {
                    //其父属性
                    refParentPropFieldIdsObj = this.getModel().getValue(REF_PARENT_PROP_FIELD_ID, row);
                    if (WfUtils.isNotEmptyString(refParentPropFieldIdsObj)) {
                        //如果存在父属性，则不会有子属性
                        continue;
                    }
                    //其关联字段
                    refParentPropFieldIdsSb.append(this.getModel().getValue(FIELDID, row)).append(",");
                }
            }

        }
        // No candidate parent fields means no children to find, so the selection is deleted as it
        // is.
        if (0 == refParentPropFieldIdsSb.length()) {
            //没有可能被关联的字段，直接删除所选行
            this.getModel().deleteEntryRows(ENTRYENTITY, rows);
            return;
        }

        String refParentPropFieldIdsStr = refParentPropFieldIdsSb.toString();
        int fieldsSize = fields.size();
        DynamicObject refChildPropFieldDynObj = null;
        Object refParentPropFieldIdObj = null;
        // Every other row is checked, and a row is added when its parent-property id occurs in the
        // comma list. Example: deleting row 0, a currency field with id "cur", when row 3 has
        // parent id "cur" gives the set {0, 3}.
        for (int row = 0; row < fieldsSize; row++) {
            if(rowsForRefChildPropFieldSet.contains(row)){
                continue;
            }
            refChildPropFieldDynObj = (DynamicObject)fields.get(row);
            if (null == refChildPropFieldDynObj) {
                continue;
            }
            refParentPropFieldIdObj = refChildPropFieldDynObj.getString(REF_PARENT_PROP_FIELD_ID);
            if (WfUtils.isEmptyString(refParentPropFieldIdObj)) {
                continue;
            }
            if (refParentPropFieldIdsStr.contains(refParentPropFieldIdObj.toString())) {
                //存在子属性
                rowsForRefChildPropFieldSet.add(row);
            }
        }
        // The set holds at least the scanned selected rows, so this return is reached only when
        // none of them were scanned.
        if(rowsForRefChildPropFieldSet.isEmpty()){
            return;
        }
        // The set is copied into an int array in HashSet order, so the indexes passed to
        // deleteEntryRows are not sorted.
        rows = new int[rowsForRefChildPropFieldSet.size()];
        int index = 0;
        for (Object rowObj : rowsForRefChildPropFieldSet) {
            rows[index] = (Integer) rowObj;
            index++;
        }
        this.getModel().deleteEntryRows(ENTRYENTITY, rows);
    }

}
