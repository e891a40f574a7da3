/*
 * Backs a bill form that lists workflow plugin scripts, either KDE or KingScript, in the
 * entry_script grid and hands the list back to the calling designer. On creation it rebuilds the
 * rows from the JSON passed in the "value" custom param. Toolbar items open modal forms to
 * register, select or edit scripts, and closedCallBack turns their results into new or updated
 * rows through the converters and buildRowData. Each row keeps its fields both as columns and as a
 * JSON copy in script_detail. scriptEnable and propertyChanged leave enabled only the rows whose
 * number matches the chosen script, and on OK every row's detail plus the enabled script's fields
 * go back to the parent.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.WfUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 外部插件脚本信息
 */
public class WorkflowExternalKingScriptPlugin extends AbstractBillPlugIn {

	/**
	 * Used only by getTSEditerServiceAppid, to log lookup failures.
	 */
	private static Logger log = Logger.getLogger(WorkflowExternalKingScriptPlugin.class);
	/**
	 * form common
	 */
	private final static String SCRIPT_SOURCE = "scriptSource";

	/**
	 * Key of the entry grid that holds one row per script; every model read and write below goes
	 * through it.
	 */
	private final static String ENTRY_KEY = "entry_script";

	/**
	 * Control shown instead of BTN_REGISTER_KDE when KingScript registration is enabled; see
	 * afterBindData.
	 */
	private final static String REGISTER_KINGSCRIPT = "register_kingscript";

	private final static String BTN_REGISTER_KDE = "btn_register_kde";

	private final static String BTN_REGISTER_KINGSCRIPT = "btn_register_kingscript";

	private final static String BTN_SELECT_KINGSCRIPT = "btn_select_kingscript";

	private final static String BTN_EDIT = "btn_edit_script";

	private final static String BTN_DELETE = "btn_delete_script";

	/**
	 * Action id given to the KDE edit form; closedCallBack routes it to callBackWithBtnEditKDE.
	 */
	private final static String CALLBACK_EDIT_KDE = "CALLBACK_EDIT_KDE";

	private final static String CALLBACK_EDIT_kINGSCRIPT = "CALLBACK_EDIT_kINGSCRIPT";

	/**
	 * kingscript 返回
	 */
	public final static String PLUGIN_CLASS_NAME = "ClassName";

	public final static String PLUGIN_ENABLE_NAME = "Enabled";

	public final static String PLUGIN_DESCRIPTION_NAME = "Description";

	public final static String PLUGIN_DISPLAYNAME_NAME = "DisplayName";

	public final static String PLUGIN_TYPE_NAME = "Type";

	/**
	 * Key that carries the script id in KingScript data; it is converted to and from the row's id
	 * column.
	 */
	public final static String PLUGIN_FPK_NAME = "FPK";

	public final static String PLUGIN_BIZAPPID_NAME = "BizAppId";

	public final static String PLUGIN_ISINHERIT = "Inherit";

	/**
	 * The KDE_ keys have the same values as ENTRY_SCRIPT_ID, ENTRY_SCRIPT_PATH and
	 * ENTRY_SCRIPT_DESC, which lets convertEditObject(DynamicObject) read a grid row with KDE key
	 * names.
	 */
	private final static String KDE_NUMBER = "number";

	private final static String KDE_ID = "id";

	private final static String KDE_DESC = "desc";

	private final static String ENTRY_SCRIPT_ID = "id";

	private final static String ENTRY_SCRIPT_TYPE = "script_type";

	/**
	 * Column holding the KDE number or the KingScript ClassName. It serves as a script's identity
	 * for duplicate checks and for choosing which row is enabled.
	 */
	private final static String ENTRY_SCRIPT_PATH = "number";

	private final static String ENTRY_SCRIPT_NAME = "script_name";

	private final static String ENTRY_SCRIPT_DESC = "desc";

	private final static String ENTRY_SCRIPT_ENABLED = "script_enabled";

	/**
	 * Column holding the row as a JSON string. This copy, not the separate columns, is what
	 * clickBtnOk returns and what the KingScript edit form is built from.
	 */
	private final static String ENTRY_SCRIPT_DETAIL = "script_detail";

	private final static String SCRIPT_TYPE_KDE = "KDE";

	private final static String SCRIPT_TYPE_KINGSCRIPT = "KingScript";

	private final static String BOS_WF_FORMPLUGIN = "bos-wf-formplugin";

	/**
	 * Custom param through which the parent passes the current selection as JSON.
	 */
	private final static String FORM_SHOW_PARAMETER_VALUE = "value";

	/**
	 * Forwarded as bizappid to the KingScript register and select forms.
	 */
	private final static String ENTRY_BIZAPPID_NAME = "bizappid";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 1.初始化分录
		int rowCount = this.getModel().getEntryRowCount(ENTRY_KEY);
		// Rows are removed at index 0 rowCount times, because each delete shifts the remaining
		// rows up.
		for (int row = 0; row < rowCount; row++) {
			this.getModel().deleteEntryRow(ENTRY_KEY, 0);
		}
		// 2.解析已选数据
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The param is either a JSON object with a scriptSource array of row JSON strings, the
		// shape clickBtnOk returns, or a single script object without that key.
		String oldScriptData = (String) formShowParameter.getCustomParam(FORM_SHOW_PARAMETER_VALUE);
		JSONObject selectScriptJson = new JSONObject();
		String scriptSource = null;
		String selectScriptType = null;
		if (StringUtils.isNotBlank(oldScriptData)) {
			selectScriptJson = JSONObject.parseObject(oldScriptData);
			scriptSource = selectScriptJson.getString(SCRIPT_SOURCE);
			selectScriptType = selectScriptJson.getString(ENTRY_SCRIPT_TYPE);
		}
		if (StringUtils.isBlank(scriptSource)) {
			// 兼容老流程设计选择单个脚本
			if (selectScriptJson.isEmpty()) {
				// Nothing was passed in, so the grid stays empty, the form stays open and
				// scriptEnable is not reached.
				return;
			}
			// 兼容kde
			if (StringUtils.isBlank(selectScriptType)) {
				// An object without script_type is treated as an enabled KDE script. Its detail is
				// its own JSON taken after these two puts, e.g. {number:a,id:1} gets a detail that
				// also contains script_enabled:true and script_type:KDE.
				selectScriptJson.put(ENTRY_SCRIPT_ENABLED, true);
				selectScriptJson.put(ENTRY_SCRIPT_TYPE, SCRIPT_TYPE_KDE);
				selectScriptJson.put(ENTRY_SCRIPT_DETAIL, selectScriptJson.toJSONString());
			}
			// A typed single object that carries no detail gets one built from its own fields.
			if (StringUtils.isBlank(selectScriptJson.getString(ENTRY_SCRIPT_DETAIL))) {
				selectScriptJson.put(ENTRY_SCRIPT_DETAIL, selectScriptJson.toJSONString());
			}
			int rowIndex = this.getModel().createNewEntryRow(ENTRY_KEY);
			buildRowData(selectScriptJson, rowIndex);
		} else {
			// Each array element is itself a JSON string. Its detail is rebuilt from its fields,
			// so any script_detail the element already had ends up nested inside the new one.
			JSONArray scriptJsonArr = JSONObject.parseArray(scriptSource);
			for (Object scriptData : scriptJsonArr) {
				JSONObject dataJson = JSONObject.parseObject(scriptData.toString());
				dataJson.put(ENTRY_SCRIPT_DETAIL, dataJson.toJSONString());
				int rowIndex = this.getModel().createNewEntryRow(ENTRY_KEY);
				buildRowData(dataJson, rowIndex);
			}
		}
		// 3.设置启用数据默认高亮
		if (!selectScriptJson.isEmpty()) {
			// Enables the row whose number equals the top-level number of the passed object and
			// disables any other enabled row. In the scriptSource shape that number is the enabled
			// script's, which clickBtnOk merged in, e.g. {scriptSource:[a,b], number:b} leaves
			// only row b enabled.
			scriptEnable(selectScriptJson);
		} else {
			scriptEnable(new JSONObject());
		}
	}

	/**
	 * Enables every row whose number column equals data's number and turns off the other enabled
	 * rows. A blank number on either side never matches, so an object without number disables all
	 * rows. With no rows at all it returns null to the parent and closes the form.
	 */
	private void scriptEnable(JSONObject data) {
		// 根据当前选中的脚本数据校正 script_enabled
		DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRY_KEY);
		if (null != doc && doc.size() > 0) {
			for (int i = 0; i < doc.size(); i++) {
				DynamicObject plugin = (DynamicObject) doc.get(i);
				String currentRowPath = data.getString(ENTRY_SCRIPT_PATH);
				String scriptPathRow = plugin.getString(ENTRY_SCRIPT_PATH);
				if (StringUtils.isNotBlank(currentRowPath) && StringUtils.isNotBlank(scriptPathRow)
						&& scriptPathRow.equals(currentRowPath)) {
					changeDataWithEabled(plugin, i, true);
				} else {
					String scriptEabled = plugin.getString(ENTRY_SCRIPT_ENABLED);
					// Only rows that currently read "true" are rewritten, so the other rows keep
					// their detail untouched.
					if (StringUtils.isNotBlank(scriptEabled) && "true".equals(scriptEabled)) {
						changeDataWithEabled(plugin, i, false);
					}
				}
			}
		} else {
			this.getView().returnDataToParent(null);
			this.getView().close();
		}
	}

	/**
	 * Writes enabled to both the column and the script_detail JSON of row index, so the two copies
	 * stay in step. plugin must be the row at index, and its detail must be parseable JSON.
	 */
	private void changeDataWithEabled(DynamicObject plugin, int index, boolean enabled) {
		this.getModel().setValue(ENTRY_SCRIPT_ENABLED, enabled, index);
		String scriptDetail = plugin.getString(ENTRY_SCRIPT_DETAIL);
		JSONObject scriptDetailJson = JSONObject.parseObject(scriptDetail);
		scriptDetailJson.put(ENTRY_SCRIPT_ENABLED, enabled);
		this.getModel().setValue(ENTRY_SCRIPT_DETAIL, JSONObject.toJSONString(scriptDetailJson), index);
	}

	/**
	 * Converts a register or select result into row JSON according to the script type and appends
	 * it as a new row. Any other type yields an empty object, so a row with null fields is still
	 * appended.
	 */
	private void buildRowData(JSONObject data, String scritpType) {
		JSONObject wfScriptJson = new JSONObject();
		if (SCRIPT_TYPE_KDE.equals(scritpType)) {
			wfScriptJson = convertWFScriptWithKDE(data);
		} else if (SCRIPT_TYPE_KINGSCRIPT.equals(scritpType)) {
			wfScriptJson = convertWFScriptWithKingScript(data);
		}
		int rowIndex = this.getModel().createNewEntryRow(ENTRY_KEY);
		buildRowData(wfScriptJson, rowIndex);
	}

	/**
	 * KDE的数据转工作流消息格式
	 *
	 * @param kdeJson
	 * @return
	 */
	private JSONObject convertWFScriptWithKDE(JSONObject kdeJson) {
		JSONObject wfScriptJson = new JSONObject();
		// Missing fields become empty strings and the new row starts disabled. Detail is the JSON
		// of the fields set before it, e.g. {id:5,number:x} gives id 5, number x, desc "", name ""
		// and enabled false, both in the columns and in the detail.
		wfScriptJson.put(ENTRY_SCRIPT_ID, kdeJson.getString(KDE_ID) == null ? "" : kdeJson.getString(KDE_ID));
		wfScriptJson.put(ENTRY_SCRIPT_PATH,
				kdeJson.getString(KDE_NUMBER) == null ? "" : kdeJson.getString(KDE_NUMBER));
		wfScriptJson.put(ENTRY_SCRIPT_DESC, kdeJson.getString(KDE_DESC) == null ? "" : kdeJson.getString(KDE_DESC));
		wfScriptJson.put(ENTRY_SCRIPT_TYPE, SCRIPT_TYPE_KDE);
		wfScriptJson.put(ENTRY_SCRIPT_NAME, "");
		wfScriptJson.put(ENTRY_SCRIPT_ENABLED, false);
		wfScriptJson.put(ENTRY_SCRIPT_DETAIL, wfScriptJson.toJSONString());
		return wfScriptJson;
	}

	/**
	 * kingscript转工作流消息格式
	 *
	 * @param kingScriptJson
	 * @return
	 */
	private JSONObject convertWFScriptWithKingScript(JSONObject kingScriptJson) {
		JSONObject wfScriptJson = new JSONObject();
		// FPK, ClassName, Description and DisplayName map to id, number, desc and script_name; the
		// rest matches convertWFScriptWithKDE.
		wfScriptJson.put(ENTRY_SCRIPT_ID,
				kingScriptJson.getString(PLUGIN_FPK_NAME) == null ? "" : kingScriptJson.getString(PLUGIN_FPK_NAME));
		wfScriptJson.put(ENTRY_SCRIPT_PATH, kingScriptJson.getString(PLUGIN_CLASS_NAME) == null ? ""
				: kingScriptJson.getString(PLUGIN_CLASS_NAME));
		wfScriptJson.put(ENTRY_SCRIPT_DESC, kingScriptJson.getString(PLUGIN_DESCRIPTION_NAME) == null ? ""
				: kingScriptJson.getString(PLUGIN_DESCRIPTION_NAME));
		wfScriptJson.put(ENTRY_SCRIPT_TYPE, SCRIPT_TYPE_KINGSCRIPT);
		wfScriptJson.put(ENTRY_SCRIPT_NAME, kingScriptJson.getString(PLUGIN_DISPLAYNAME_NAME) == null ? ""
				: kingScriptJson.getString(PLUGIN_DISPLAYNAME_NAME));
		wfScriptJson.put(ENTRY_SCRIPT_ENABLED, false);
		wfScriptJson.put(ENTRY_SCRIPT_DETAIL, wfScriptJson.toJSONString());
		return wfScriptJson;
	}

	/**
	 * Copies the seven row fields from data into row rowIndex. Enabled is written in its string
	 * form, and absent keys write null.
	 */
	private void buildRowData(JSONObject data, int rowIndex) {
		this.getModel().setValue(ENTRY_SCRIPT_ID, data.getString(ENTRY_SCRIPT_ID), rowIndex);
		this.getModel().setValue(ENTRY_SCRIPT_TYPE, data.getString(ENTRY_SCRIPT_TYPE), rowIndex);
		this.getModel().setValue(ENTRY_SCRIPT_PATH, data.getString(ENTRY_SCRIPT_PATH), rowIndex);
		this.getModel().setValue(ENTRY_SCRIPT_NAME, data.getString(ENTRY_SCRIPT_NAME), rowIndex);
		this.getModel().setValue(ENTRY_SCRIPT_DESC, data.getString(ENTRY_SCRIPT_DESC), rowIndex);
		this.getModel().setValue(ENTRY_SCRIPT_ENABLED, data.getString(ENTRY_SCRIPT_ENABLED), rowIndex);
		this.getModel().setValue(ENTRY_SCRIPT_DETAIL, data.getString(ENTRY_SCRIPT_DETAIL), rowIndex);
	}

	/**
	 * Maps a row's detail JSON back to the KingScript key names used by the edit form; enabled is
	 * passed as a string.
	 */
	private Map<String, Object> convertEditObject(JSONObject dataJson) {
		Map<String, Object> plugin = new HashMap<String, Object>();
		plugin.put(PLUGIN_FPK_NAME, dataJson.getString(ENTRY_SCRIPT_ID));
		plugin.put(PLUGIN_CLASS_NAME, dataJson.getString(ENTRY_SCRIPT_PATH));
		plugin.put(PLUGIN_DESCRIPTION_NAME, dataJson.getString(ENTRY_SCRIPT_DESC));
		plugin.put(PLUGIN_DISPLAYNAME_NAME, dataJson.getString(ENTRY_SCRIPT_NAME));
		plugin.put(PLUGIN_ENABLE_NAME, dataJson.getString(ENTRY_SCRIPT_ENABLED));
		return plugin;
	}

	/**
	 * Reads a KDE row straight from the grid, relying on the KDE_ keys naming the same columns; no
	 * display name is included.
	 */
	private Map<String, Object> convertEditObject(DynamicObject kde) {
		Map<String, Object> plugin = new HashMap<String, Object>();
		plugin.put(PLUGIN_CLASS_NAME, kde.getString(KDE_NUMBER));
		plugin.put(PLUGIN_DESCRIPTION_NAME, kde.getString(KDE_DESC));
		plugin.put(PLUGIN_FPK_NAME, kde.getString(KDE_ID));
		plugin.put(PLUGIN_ENABLE_NAME, kde.getString(ENTRY_SCRIPT_ENABLED));
		return plugin;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// KingScript registration and KDE registration are alternatives, so exactly one of the two
		// controls is visible.
		if (Plugin.enableRegisterKingScript("WORKFLOW_PLUGIN_MODEL")) {
			this.getView().setVisible(true, REGISTER_KINGSCRIPT);
			this.getView().setVisible(false, BTN_REGISTER_KDE);
		} else {
			this.getView().setVisible(false, REGISTER_KINGSCRIPT);
			this.getView().setVisible(true, BTN_REGISTER_KDE);
		}
	}

	/**
	 * 注册监听
	 *
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btncancel", "btnok");
		// Toolbar items under this container are dispatched by itemClick.
		this.addItemClickListeners("btn_container_script");
	}

	public void click(EventObject e) {
		Control control = (Control) e.getSource();
		String key = control.getKey();
		switch (key) {
		// Cancel needs no handling in this plugin.
		case "btncancel":
			break;
		case "btnok":
			clickBtnOk();
			break;
		default:
			break;
		}
	}

	/**
	 * 点击确认按钮事件
	 */
	private void clickBtnOk() {
		JSONObject returnDataJson = new JSONObject();
		DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRY_KEY);
		if (null != doc && doc.size() > 0) {
			JSONObject selectScript = null;
			// allPlugin keeps every row's detail string in grid order. If several rows read true,
			// the last one becomes the selected script.
			List<String> allPlugin = new ArrayList<String>();
			for (DynamicObject plugin : doc) {
				allPlugin.add(plugin.getString(ENTRY_SCRIPT_DETAIL));
				// 获取启用的脚本作为消息单一脚本
				String scriptEnabled = plugin.getString(ENTRY_SCRIPT_ENABLED);
				if (StringUtils.isNotBlank(scriptEnabled) && "true".equals(scriptEnabled)) {
					selectScript = JSONObject.parseObject(plugin.getString(ENTRY_SCRIPT_DETAIL));
				}
			}
			if (null == selectScript) {
				// 有脚本，但没有启用的，提示
				this.getView().showTipNotification(
						ResManager.loadKDString("没有启用的脚本，请选择一个脚本启用。", "WFScriptManagerPlugin_04", BOS_WF_FORMPLUGIN));
				return;
			}
			// The result is {scriptSource:[detail,...]} plus the enabled script's own fields at
			// the top level, which is the shape afterCreateNewData reads back.
			returnDataJson.put(SCRIPT_SOURCE, allPlugin);
			returnDataJson.putAll(selectScript);
			this.getView().returnDataToParent(returnDataJson);
			this.getView().close();
			return;
		} else {
			// 没有数据
			this.getView().returnDataToParent(returnDataJson);
			this.getView().close();
		}
	}

	/**
	 * 处理打开注册KDE脚本、注册TS脚本、选择TS脚本页面及编辑脚本
	 */
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// Keys are compared case-insensitively. Other items, the delete item among them, get no
		// action here.
		if (BTN_REGISTER_KDE.equalsIgnoreCase(key)) {
			openRegisterKDEPage();
		} else if (BTN_REGISTER_KINGSCRIPT.equalsIgnoreCase(key)) {
			openRegisterKingScriptPage();
		} else if (BTN_SELECT_KINGSCRIPT.equalsIgnoreCase(key)) {
			openSelectKingScriptPage();
		} else if (BTN_EDIT.equalsIgnoreCase(key)) {
			editScript();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty property = e.getProperty();
		String propName = property.getName();
		ChangeData[] changeData = e.getChangeSet();
		if (null == changeData || changeData.length <= 0) {
			return;
		}
		// Only the first change in the set is examined.
		Object newValue = changeData[0].getNewValue();
		if (ENTRY_SCRIPT_ENABLED.equals(propName)) {
			// 当前消息下只能存在一个enable的脚本数据
			if (null != newValue && "true".equals(newValue.toString())) {
				// Turning a row on passes its detail to scriptEnable, which disables every other
				// enabled row whose number differs.
				DynamicObject dataEntity = changeData[0].getDataEntity();
				String scriptDetail = dataEntity.getString(ENTRY_SCRIPT_DETAIL);
				JSONObject scriptDetailJson = JSONObject.parseObject(scriptDetail);
				scriptEnable(scriptDetailJson);
			} else {
				// Turning a row off only updates its detail JSON so that it no longer reads
				// enabled.
				DynamicObject dataEntity = changeData[0].getDataEntity();
				changeDataWithEabled(dataEntity, changeData[0].getRowIndex(), false);
			}
		}
	}

	/**
	 * 校验需要编辑的脚本
	 */
	private void editScript() {
		AbstractGrid grid = this.getView().getControl(ENTRY_KEY);
		// Exactly one selected row is required; with none or with more than one, a tip is shown
		// and the method returns early.
		int[] selectedRows = grid.getEntryState().getSelectedRows();
		// null 没有选择
		if (null == selectedRows || selectedRows.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "WFScriptManagerPlugin_00", BOS_WF_FORMPLUGIN));
			return;
		}
		if (selectedRows.length > 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("选择数据超过1条。", "WFScriptManagerPlugin_01", BOS_WF_FORMPLUGIN));
			return;
		}
		DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRY_KEY);
		DynamicObject selectData = (DynamicObject) doc.get(selectedRows[0]);
		String scriptType = selectData.getString(ENTRY_SCRIPT_TYPE);
		// Rows of any other type are ignored.
		if (SCRIPT_TYPE_KINGSCRIPT.equals(scriptType)) {
			openEditKingScript(selectData);
		} else if (SCRIPT_TYPE_KDE.equals(scriptType)) {
			openEditKDE(selectData);
		}
	}

	private void openEditKDE(DynamicObject plugin) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("ide_edit_ks_plugin");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("isEdit", "isEdit");
		Map<String, Object> pluginMap = convertEditObject(plugin);
		parameter.setCustomParam("plugin", pluginMap);
		// The entity name for the parent's entityId param is passed on as formnumber.
		String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
		String formnumber = EntityMetadataCache.getDataEntityTypeById(entityId).getName();
		parameter.setCustomParam("formnumber", formnumber);
		parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_EDIT_KDE));
		this.getView().showForm(parameter);
	}

	private void openEditKingScript(DynamicObject plugin) {
		if (!Plugin.enableRunKingScript()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("脚本开发平台未启用，暂不支持编辑。", "WFScriptManagerPlugin_02", BOS_WF_FORMPLUGIN));
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("ide_register_ts_plugin");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("isEdit", "isEdit");
		// The plugin map is built from the row's detail JSON, so unlike the KDE edit path it
		// includes the display name.
		Map<String, Object> pluginMap = convertEditObject(JSONObject.parseObject(plugin.getString(ENTRY_SCRIPT_DETAIL)));
		parameter.setCustomParam("plugin", pluginMap);
		String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
		String formnumber = EntityMetadataCache.getDataEntityTypeById(entityId).getName();
		parameter.setCustomParam("formnumber", formnumber);

		FormShowParameter localParameter = this.getView().getFormShowParameter();
		// This replaces the Modal style set above, so the form opens in a new window.
		parameter.getOpenStyle().setShowType(ShowType.NewWindow);
		// The row id is also passed under "id", beside the FPK in the plugin map.
		parameter.setCustomParam("id", plugin.getString("id"));
		parameter.setCustomParam("bizpagenumber", formnumber);
		parameter.setCustomParam("bizPageId", this.getView().getFormShowParameter().getParentPageId());
		parameter.setCustomParam("scripttypefilter", localParameter.getCustomParam("scripttypefilter"));

		// bizappid is read from the new parameter, on which this method sets no such param, while
		// bizpagenumber was set just above from formnumber.
		String serviceAppid = getTSEditerServiceAppid((String) parameter.getCustomParam("bizappid"),
				(String) parameter.getCustomParam("bizpagenumber"));
		parameter.setCustomParam("ServiceAppId", serviceAppid);
		parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_EDIT_kINGSCRIPT));
		this.getView().showForm(parameter);
	}

	/**
	 * 打开选择TS脚本
	 */
	public void openSelectKingScriptPage() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("ide_register_ks_plugin");
		parameter.setCaption(
				ResManager.getLocaleString("选择脚本", "WFScriptManagerPlugin_03", BOS_WF_FORMPLUGIN).getLocaleValue());
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// Selections come back to callBackWithBtnSeclectKingScript under this action id.
		parameter.setCloseCallBack(new CloseCallBack(this, BTN_SELECT_KINGSCRIPT));
		String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
		String formnumber = EntityMetadataCache.getDataEntityTypeById(entityId).getName();
		parameter.setCustomParam("bizpagenumber", formnumber);
		parameter.setCustomParam("engineType", "1");
		parameter.setCustomParam("modelType", "WORKFLOW_PLUGIN_MODEL");
		parameter.setCustomParam("scripttypefilter", "workflow_plugin");
		// 是否加载扩展的业务组件对应的应用实例id
		parameter.setCustomParam("loadExtendAppIds", "true");
		parameter.setCustomParam("bizappid",
				this.getView().getFormShowParameter().getCustomParam(ENTRY_BIZAPPID_NAME));
		// The initial value sent is an empty JSON list.
		List<Map<String, Object>> value = new ArrayList(1);
		parameter.setCustomParam("value", SerializationUtils.toJsonString(value));
		this.getView().showForm(parameter);
	}

	/**
	 * 打开注册TS脚本页面
	 */
	public void openRegisterKingScriptPage() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setShowTitle(false);
		parameter.setShowClose(false);
		parameter.setFormId("ide_register_kingscript");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// Its result is appended as a KingScript row by callBackWithBtnRegisterKingScript, with no
		// duplicate check.
		parameter.setCloseCallBack(new CloseCallBack(this, BTN_REGISTER_KINGSCRIPT));
		String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
		String formnumber = EntityMetadataCache.getDataEntityTypeById(entityId).getName();
		parameter.setCustomParam("bizpagenumber", formnumber);
		parameter.setCustomParam("modelType", "WORKFLOW_PLUGIN_MODEL");
		parameter.setCustomParam("scripttypefilter", "workflow_plugin");
		parameter.setCustomParam("bizappid",
				this.getView().getFormShowParameter().getCustomParam(ENTRY_BIZAPPID_NAME));
		this.getView().showForm(parameter);
	}

	/**
	 * 打开注册KDE脚本页面
	 */
	private void openRegisterKDEPage() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("wf_ext_interface_script");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// Its result goes to callBackWithBtnRegisterKDE; only entityId and an empty value list are
		// passed.
		parameter.setCloseCallBack(new CloseCallBack(this, BTN_REGISTER_KDE));
		List<Map<String, Object>> value = new ArrayList();
		parameter.setCustomParam("value", SerializationUtils.toJsonString(value));
		String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
		parameter.setCustomParam("entityId", entityId);
		this.getView().showForm(parameter);
	}

	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// A closed form that returns no data changes nothing.
		if (returnData == null) {
			return;
		}
		// Action ids are the keys given to each CloseCallBack when the forms were opened.
		if (BTN_REGISTER_KDE.equals(actionId)) {
			callBackWithBtnRegisterKDE(evt);
		} else if (BTN_REGISTER_KINGSCRIPT.equals(actionId)) {
			callBackWithBtnRegisterKingScript(evt);
		} else if (BTN_SELECT_KINGSCRIPT.equals(actionId)) {
			callBackWithBtnSeclectKingScript(evt);
		} else if (CALLBACK_EDIT_KDE.equals(actionId)) {
			callBackWithBtnEditKDE(evt);
		}
	}

	private void callBackWithBtnEditKDE(ClosedCallBackEvent evt) {
		JSONObject dataJson = JSONObject.parseObject(evt.getReturnData().toString());
		String scriptEabled = dataJson.getString(PLUGIN_ENABLE_NAME);
		AbstractGrid grid = this.getView().getControl(ENTRY_KEY);
		// The row to update is the grid selection at callback time; editScript required it to be a
		// single row before it opened the form.
		int[] selectedRows = grid.getEntryState().getSelectedRows();
		DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRY_KEY);
		DynamicObject selectData = (DynamicObject) doc.get(selectedRows[0]);
		String scriptDetail = selectData.getString(ENTRY_SCRIPT_DETAIL);
		JSONObject scriptDetailJson = JSONObject.parseObject(scriptDetail);
		scriptDetailJson.put(ENTRY_SCRIPT_DESC, dataJson.getString(PLUGIN_DESCRIPTION_NAME));
		// Only the description and the enabled flag are taken from the edit result; both are
		// written into the detail JSON and into the columns.
		scriptDetailJson.put(ENTRY_SCRIPT_ENABLED, scriptEabled);
		this.getModel().setValue(ENTRY_SCRIPT_DESC, dataJson.getString(PLUGIN_DESCRIPTION_NAME));
		this.getModel().setValue(ENTRY_SCRIPT_ENABLED, scriptEabled);
		this.getModel().setValue(ENTRY_SCRIPT_DETAIL, scriptDetailJson);
		// Enabling here also turns off the other enabled rows, through scriptEnable.
		if (StringUtils.isNotBlank(scriptEabled) && "true".equals(scriptEabled)) {
			scriptEnable(scriptDetailJson);
		}
	}

	/**
	 * 注册KDE的回调
	 *
	 * @param evt
	 */
	private void callBackWithBtnRegisterKDE(ClosedCallBackEvent evt) {
		if (null == evt.getReturnData() || StringUtils.isBlank(evt.getReturnData().toString())) {
			return;
		}
		JSONObject dataJson = JSONObject.parseObject(evt.getReturnData().toString());
		String kdeNumber = dataJson.getString(KDE_NUMBER);
		// 校验当前消息中是否已经有该脚本
		List<String> scriptSourceList = getScriptSourceData();
		// A KDE whose number already appears in a row's number column is dropped. A blank number
		// skips the check, so a row is added.
		if (StringUtils.isNotBlank(kdeNumber) && scriptSourceList.contains(kdeNumber)) {
			return;
		}
		buildRowData(dataJson, SCRIPT_TYPE_KDE);
	}

	/**
	 * 注册脚本的回调
	 *
	 * @param evt
	 */
	private void callBackWithBtnRegisterKingScript(ClosedCallBackEvent evt) {
		// The return data goes through JSON and back to yield a JSONObject whatever its runtime
		// type.
		JSONObject dataJson = JSONObject.parseObject(JSONObject.toJSONString(evt.getReturnData()));
		buildRowData(dataJson, SCRIPT_TYPE_KINGSCRIPT);
	}

	/**
	 * 选择脚本的回调
	 *
	 * @param evt
	 */
	private void callBackWithBtnSeclectKingScript(ClosedCallBackEvent evt) {
		List<Map<String, Object>> pluginList = (List<Map<String, Object>>) evt.getReturnData();
		if (CollectionUtils.isEmpty(pluginList)) {
			return;
		}

		// Existing paths are read once before the loop; rows appended inside the loop are not
		// added to this list.
		List<String> scriptSourceList = getScriptSourceData();
		int i = 0;
		for (Map<String, Object> plugin : pluginList) {
			JSONObject dataJson = JSONObject.parseObject(JSONObject.toJSONString(plugin));
			// 跳过当前消息中已存在的脚本
			String className = dataJson.getString(PLUGIN_CLASS_NAME);
			if (StringUtils.isNotBlank(className) && scriptSourceList.contains(className)) {
				continue;
			}
			buildRowData(dataJson, SCRIPT_TYPE_KINGSCRIPT);
			i++;
		}
	}

	/**
	 * 获取当前脚本
	 *
	 * @return
	 */
	private List<String> getScriptSourceData() {
		// Collects the number column of every row, the key that the KDE register and KingScript
		// select callbacks use for duplicate checks; rows without a number add null.
		List<String> scriptPathList = new ArrayList<String>();
		DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRY_KEY);
		for (DynamicObject plugin : doc) {
			scriptPathList.add(plugin.getString(ENTRY_SCRIPT_PATH));
		}
		return scriptPathList;
	}

	public static String getTSEditerServiceAppid(String bizappid, String bizpagenumber) {
		// Without a bizappid, the app is taken from the bos_formmeta record whose number is
		// bizpagenumber. Null is returned when neither value identifies a form.
		if (WfUtils.isEmpty(bizappid)) {
			if (WfUtils.isEmpty(bizpagenumber)) {
				return null;
			}
			QFilter[] qFilters = new QFilter[] { new QFilter("number", "=", bizpagenumber) };
			DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "id,number,isv,bizappid,modeltype",
					qFilters);
			if (form == null) {
				return null;
			}
			bizappid = form.getString("bizappid");
		}
		// The app record's masterid, when present, replaces bizappid as the app to look up. This
		// load sits outside the try, so its failures propagate to the caller.
		DynamicObject bizapp = BusinessDataServiceHelper.loadSingleFromCache(bizappid, "bos_devportal_bizapp",
				"masterid");
		String originBizapp = bizapp.getString("masterid");
		if (WfUtils.isEmpty(originBizapp)) {
			originBizapp = bizappid;
		}

		String appNumber = null;
		// Failures inside the try are logged and yield null, because appNumber is only set at the
		// end of the try.
		try {
			AppInfo appInfo = AppMetadataCache.getAppInfo(originBizapp);
			if (null == appInfo)
				return appNumber;

			// 公有云应用及迁移应用统一使用bos编辑器
			if (BOSRuntime.isBOSCloud(appInfo.getCloudId()) || isBAMPMoveApp(appInfo.getNumber())) {
				return "bos";
			}
			appNumber = appInfo.getNumber();
		} catch (Exception e) {
			log.warn("exception:", e);
		}

		return appNumber;
	}

	private static boolean isBAMPMoveApp(String bizappId) {
		// Called with the app number rather than an id, despite the parameter name.
		if (bampMoveAppList.contains(bizappId)) {
			return true;
		}
		return false;
	}

	/**
	 * App numbers checked by isBAMPMoveApp, filled once by the static block below.
	 */
	private static Set<String> bampMoveAppList = new HashSet<>(7);
	static {
		bampMoveAppList.add("base");
		bampMoveAppList.add("cts");
		bampMoveAppList.add("secm");
		bampMoveAppList.add("customize");
		bampMoveAppList.add("open");
		bampMoveAppList.add("sbd");
		bampMoveAppList.add("mpdm");
		bampMoveAppList.add("gmc");
	}
}
