/*
 * Builds a mobile workflow bill-summary page from a bill serialized in the form's custom
 * parameters. It fills head fields and entry columns into the model and hides fields that are
 * blank or configured as hidden. Head items beyond a default row count are collapsed behind show
 * and hide toggles. afterCreateNewData decides what to hide and writes the comma-joined hidden
 * keys and a JSON map of hidden entry columns to the page cache, which the collapse logic and the
 * entry-detail launcher read later, so it must run first. Entries with several rows get button_
 * and flex_ controls that open the wf_entrydetail form, and data returned when that form closes is
 * cached and passed to the next one. Attachments are loaded from bos_attachment and bound to the
 * template attachment panel.
 */
package kd.bos.workflow.management.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.Pair;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;

public class WfBillSummaryCommonTpl extends AbstractMobBillPlugIn implements RowClickEventListener {

	/**
	 * Shared by the static getAttachments and the instance handlers.
	 */
	private static Log log = LogFactory.getLog(WfBillSummaryCommonTpl.class);
	/**
	 * Custom-parameter key of the JSON array of field configs; each entry carries fieldkey,
	 * fieldtype, isheadfield and, for entry fields, entrylocation and isdefaultshow.
	 */
	private static final String CONFIGFIELDS = "configfields";
	/**
	 * Prefixed to an entry key to form the control key that opens that entry's detail form;
	 * showBillDetail strips everything up to the first '_' to recover the entry key.
	 */
	private static final String BUTTONPRE = "button_";
	/**
	 * Prefixed to an entry key to form the container shown only when the entry has more than one
	 * row.
	 */
	private static final String FLEXPRE = "flex_";
	private static final String BILLID = "billid";
	private static final String BILLTYPE = "billtype";
	/**
	 * Page-cache key of a JSON map from entry key to that entry's hidden column keys.
	 */
	private static final String ENTRYHIDEKEYS = "entryhidekeys";
	private static final String DEFAULTROWS = "defaultrows";
	/**
	 * Page-cache key of the comma-joined list of every control key hidden by afterCreateNewData.
	 */
	private static final String HIDEKEYS = "hidekeys";
	/**
	 * Page-cache key set to "true" only after attachments were bound; the collapse logic then
	 * counts the attachment panel as one more head row.
	 */
	private static final String HASATTACHMENT = "hasattachment";
	private static final String FLEXHIDE = "flexhide";
	private static final String FLEXSHOW = "flexshow";
	/**
	 * Holds the same value as TPLATTACHMENTPANELAP; showOrHideSomeControl uses this one, the other
	 * methods use the other.
	 */
	private static final String FLEXPANALAPATTACHMENT = "tpl_attachmentpanelap";
	private static final String FIELDKEY = "fieldkey";
	private static final String FIELDTYPE = "fieldtype";
	/**
	 * Both the parameter and cache key of the serialized bill and the action id of the detail
	 * form's close callback.
	 */
	private static final String DYNAMICOBJECTINFO = "dynamicObjectInfo";
	private static final String WFBILLSUMMARYCOMMONTPL5 = "WfBillSummaryCommonTpl_5";
	private static final String TPLATTACHMENTPANELAP = "tpl_attachmentpanelap";

	@Override
	public void initialize(){
		Image showIcon = (Image)this.getControl("showicon");
		showIcon.addClickListener(this);
		Image hideIcon= (Image)this.getControl("hideicon");
		hideIcon.addClickListener(this);
		List<String> jsonArray = getDetailButtonKeys();
		if(!jsonArray.isEmpty()){
			for(String buttonKey:jsonArray){
				this.addClickListeners(new String[]{buttonKey});
			}
		}
	}

	/**
	 * Collects distinct entry keys from non-head config fields in first-seen order and emits two
	 * control keys per entry. Example: fields in entries e1, e1, e2 give [button_e1, flex_e1,
	 * button_e2, flex_e2]. Returns an empty list when the config is absent or empty.
	 */
	private List<String> getDetailButtonKeys() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		JSONArray configfields = (JSONArray)formShowParameter.getCustomParam(CONFIGFIELDS);
		if(null==configfields||configfields.isEmpty()){
			return new ArrayList<>(1);
		}
		List<String> entryKeys = new ArrayList<>();
		for(int i=0; i<configfields.size(); i++){
			JSONObject configField = configfields.getJSONObject(i);
			if(!configField.getBoolean("isheadfield")){
				String entryKey = configField.getString("entrylocation");
				if(!entryKeys.contains(entryKey)){
					entryKeys.add(entryKey);
				}
			}
		}
		List<String> jsonArray = new ArrayList<>(entryKeys.size());
		for(String entryKey:entryKeys){
			jsonArray.add(BUTTONPRE+entryKey);
			jsonArray.add(FLEXPRE+entryKey);
		}
		return jsonArray;
	}

	@Override
	public void registerListener(EventObject e) {
		// The text controls are registered here; the icon controls were registered in initialize.
		this.addClickListeners(new String[] { "show", "hide" });
	}
	
	@Override
	public void click(EventObject evt) {
		// Routes show/showicon to expand, hide/hideicon to collapse, and any prefixed entry key to
		// the entry detail form.
		String key = ((Control) evt.getSource()).getKey();
		if ("show".equals(key)||"showicon".equals(key)) {
			this.showOrHideSomeControl(true);
		} else if("hide".equals(key)||"hideicon".equals(key)){
			this.showOrHideSomeControl(false);
		} else if (key != null && (key.startsWith(BUTTONPRE) || key.startsWith(FLEXPRE))) {
			this.showBillDetail(key);
		}
	}

	/**
	 * 点击单据条目摘要时级联显示单据详情
	 * @param buttonKey
	 */
	@SuppressWarnings("unchecked")
	private void showBillDetail(String buttonKey) {
		// Without a bill id there is nothing to show, so a tip is displayed instead of opening the
		// form.
		FormShowParameter parameter = this.getView().getFormShowParameter();
		if(parameter.getCustomParam(BILLID)==null){
			this.getView().showTipNotification(ResManager.loadKDString("无分录数据。", "WfBillSummaryCommonTpl_6", "bos-wf-formplugin"));
			return;
		}
		MobileFormShowParameter showParameter = new MobileFormShowParameter();
		showParameter.setFormId("wf_entrydetail");
		// Cuts at the first '_', so "button_entry_a" yields "entry_a"; underscores inside the
		// entry key survive because both prefixes end with their only underscore.
		String entryKey = (String) buttonKey.subSequence(buttonKey.indexOf('_')+1, buttonKey.length());
		showParameter.setCustomParam("entrykey", entryKey);
		showParameter.setCustomParam(CONFIGFIELDS,parameter.getCustomParam(CONFIGFIELDS));
		showParameter.setCustomParam(BILLID,parameter.getCustomParam(BILLID));
		showParameter.setCustomParam(BILLTYPE,parameter.getCustomParam(BILLTYPE));
		showParameter.setCustomParam("billsummaryid",parameter.getCustomParam("billsummaryid"));
		showParameter.setCustomParam("billsummarynumber", parameter.getCustomParam("billsummarynumber"));
		showParameter.setCustomParam("type",parameter.getCustomParam("type"));
		showParameter.setCustomParam("SOURCE","WF");
		// Reads the map written by afterCreateNewData and passes that entry's hidden columns on,
		// or an empty list when the entry has none.
		Map<String,List<String>> entryHideKeys = (Map<String, List<String>>)SerializationUtils.fromJsonString(this.getPageCache().get(ENTRYHIDEKEYS),Map.class);
		showParameter.setCustomParam("disvisblenumber", entryHideKeys.get(entryKey)==null?new ArrayList<>():entryHideKeys.get(entryKey));
		// Prefers the serialized bill returned when a previous detail form closed, so values
		// passed back from there carry into the next opening; otherwise uses the original
		// parameter.
		if(this.getPageCache().get(DYNAMICOBJECTINFO)!=null){
			showParameter.setCustomParam(DYNAMICOBJECTINFO,this.getPageCache().get(DYNAMICOBJECTINFO));
		}else{
			showParameter.setCustomParam(DYNAMICOBJECTINFO,parameter.getCustomParam(DYNAMICOBJECTINFO));
		}
		// The action id matches DYNAMICOBJECTINFO, which closedCallBack checks before caching the
		// returned data.
		showParameter.setCloseCallBack(new CloseCallBack(this, DYNAMICOBJECTINFO));
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		this.getView().showForm(showParameter);
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		
		String callBackID = event.getActionId();
		// A close without return data keeps whatever serialized bill is already cached.
		if(DYNAMICOBJECTINFO.equals(callBackID) && event.getReturnData() != null)
		{
			this.getPageCache().put(DYNAMICOBJECTINFO,(String)event.getReturnData());
		}
	}
	
	/**
	 * 移动端点击查看全部和查看部分按钮显示或隐藏部分指定单据头字段
	 */
	private void showOrHideSomeControl(boolean flag){
		// Walks bill_head items in order, skipping keys already hidden; the first defaultRows
		// remaining items are left alone and every later one gets the flag. Example: defaultRows
		// 6, nine items with one hidden gives showCount 8, items seven and eight are toggled, and
		// since 8 > 6 the matching toggle is shown.
		int defaultRows = 6;
		if(this.getView().getFormShowParameter().getCustomParam(DEFAULTROWS)!=null){
			// The defaultrows parameter is cast straight to int, so it must arrive as an Integer.
			defaultRows = (int)this.getView().getFormShowParameter().getCustomParam(DEFAULTROWS);
		}
		int showCount = 0;
		List<String> hideKeys = this.getPageCache().get(HIDEKEYS)==null ? new ArrayList<>() : Arrays.asList(this.getPageCache().get(HIDEKEYS).split(","));
		Container billHead = (Container)this.getView().getControl("bill_head");
		List<Control> items = billHead.getItems();
		for(int i=0; i<items.size();i++){
			String key = items.get(i).getKey();
			if(hideKeys.contains(key)){
				continue;
			}
			if(showCount<defaultRows){
				showCount++;
				continue;
			}
			this.getView().setVisible(flag, key);
			showCount++;
			
		}
		// The attachment panel joins the toggled set only when attachments were bound and the
		// visible rows already reached the limit.
		if(this.getPageCache().get(HASATTACHMENT)!=null&&showCount>=defaultRows){
			this.getView().setVisible(flag, FLEXPANALAPATTACHMENT);
			showCount++;
		}
		// Expanded with overflow shows the collapse toggle, collapsed with overflow shows the
		// expand toggle, and with no overflow both toggles stay hidden.
		if(flag){
			if(showCount>defaultRows){
				this.getView().setVisible(Boolean.TRUE, FLEXHIDE);
				this.getView().setVisible(Boolean.FALSE, FLEXSHOW);
			} else {
				this.getView().setVisible(Boolean.FALSE, FLEXSHOW);
				this.getView().setVisible(Boolean.FALSE, FLEXHIDE);
			}
		} else {
			if(showCount>defaultRows){
				this.getView().setVisible(Boolean.FALSE, FLEXHIDE);
				this.getView().setVisible(Boolean.TRUE, FLEXSHOW);
			} else {
				this.getView().setVisible(Boolean.FALSE, FLEXSHOW);
				this.getView().setVisible(Boolean.FALSE, FLEXHIDE);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String billId = (String)formShowParameter.getCustomParam(BILLID);
		String billType = (String)formShowParameter.getCustomParam(BILLTYPE);
		if(formShowParameter.getCustomParam("applier")==null){
			this.getView().setVisible(Boolean.FALSE, FLEXHIDE);
			this.showOrHideSomeControl(false);
			return;
		}
		this.initAttachmentInfo(billId,billType);
		this.hideSomeControls();
	}
	
	/**
     * 界面控件显示和隐藏
     */
	private void hideSomeControls() {

		// Same row counting as showOrHideSomeControl(false), except that the collapse toggle is
		// always hidden and the expand toggle is shown only when rows overflow.
		int defaultRows = 6;
		if (this.getView().getFormShowParameter().getCustomParam(DEFAULTROWS) != null) {
			defaultRows = (int) this.getView().getFormShowParameter().getCustomParam(DEFAULTROWS);
		}
		List<String> hideKeys = new ArrayList<>();
		if (this.getPageCache().get(HIDEKEYS) != null) {
			hideKeys = Arrays.asList(this.getPageCache().get(HIDEKEYS).split(","));
		}
		int showCount = 0;
		Container bilHead = (Container) this.getView().getControl("bill_head");
		List<Control> items = bilHead.getItems();
		for (int i = 0; i < items.size(); i++) {
			String key = items.get(i).getKey();
			if (hideKeys.contains(key)) {
				continue;
			}
			if (showCount < defaultRows) {
				showCount++;
				continue;
			}
			Control control = items.get(i);
			this.getView().setVisible(Boolean.FALSE, control.getKey());
			showCount++;
		}
		if (this.getPageCache().get(HASATTACHMENT) != null && showCount >= defaultRows) {
			this.getView().setVisible(Boolean.FALSE, TPLATTACHMENTPANELAP);
			showCount++;
		}
		if (showCount > defaultRows) {
			this.getView().setVisible(Boolean.TRUE, FLEXSHOW);
		} else {
			this.getView().setVisible(Boolean.FALSE, FLEXSHOW);
		}
		this.getView().setVisible(Boolean.FALSE, FLEXHIDE);
	}
	
	/**
	 * 初始化单据附件控件信息并支持隐藏附件控件
	 * @param billId
	 * @param billType
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void initAttachmentInfo(String billId,String billType){
		// Any failure while loading or binding attachments is logged at info level and swallowed,
		// so the page still opens without them.
		try {
			List<Map<String,Object>> attachments = getAttachments(billType,billId);
			if (CollectionUtil.isNotEmpty(attachments)) {
				AttachmentPanel tplAttachmentpanel = (AttachmentPanel) this.getControl(TPLATTACHMENTPANELAP);
				tplAttachmentpanel.bindData(attachments);
				// The flag is written only when the list is non-empty; an empty result hides the
				// panel instead.
				this.getPageCache().put(HASATTACHMENT, "true");
			} else {
				this.getView().setVisible(Boolean.FALSE, TPLATTACHMENTPANELAP);
			}
		} catch (Exception e) {
			log.info("get attachments error:"+WfUtils.getExceptionStacktrace(e));
		}
	}
	
	/**
	 * Loads the cached bos_attachment rows whose FBillType equals formId and whose FInterID equals
	 * the id, and maps each to the field map the attachment panel binds. A null or blank id
	 * returns an empty list without querying.
	 */
	public static List<Map<String,Object>> getAttachments(String formId,Object pkId){
		
    	List<Map<String,Object>> data = new ArrayList<>();
    	if(pkId!=null){
    		// The id is normalized to a String before it is used in the filter and stored as
    		// billPkId.
    		pkId = pkId instanceof String ? pkId :""+pkId;
    	} else {
    		return data;
    	}
    	if(StringUtils.isBlank(pkId) || (pkId instanceof Long && (Long)pkId == 0)){
			return data;
		}
		QFilter qFilter1 = new QFilter("FBillType", "=", formId);
		QFilter aFilter2 = new QFilter("FInterID", "=", pkId);
		Map<Object,DynamicObject> dynColl = BusinessDataServiceHelper.loadFromCache("bos_attachment",new QFilter[] { qFilter1, aFilter2 });
		if(dynColl!=null&&!dynColl.isEmpty()){
			for(DynamicObject obj: dynColl.values()){
				Map<String,Object> map = new HashMap<>();
				String name = (String)obj.get("FAttachmentName");
				String url = null;
				try {
					// The file id, with its version removed, is URL-encoded as UTF-8; if encoding
					// fails the error is logged and url stays null.
					url = URLEncoder.encode(AttachmentServiceHelper.removeUrlVersion(String.valueOf(obj.get("FFileId"))), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					log.info("encode attachment url error:"+WfUtils.getExceptionStacktrace(e));
				}
				// Builds the full download URL and then passes it through getEncreptURL, so both
				// url and previewurl hold the processed form.
				String attUrl = UrlService.getAttachmentFullUrl(url);
				attUrl = AttachmentServiceHelper.getEncreptURL(attUrl);
				map.put("lastModified", obj.get("FModifyTime"));
				map.put("name", name);
				// The size is stored as a string and parsed to long; a non-numeric value throws
				// NumberFormatException to the caller.
				map.put("size", Long.parseLong((String)obj.get("FATTACHMENTSIZE")));
				map.put("uid", obj.get("FNUMBER"));
				map.put("url", attUrl);
				map.put("attPkId", obj.getPkValue());
				map.put("entityNum", obj.get("FBILLTYPE"));
				map.put("billPkId", pkId);
				String type = (String)obj.get("FEXTNAME");
				// A preview link is added only for extensions the helper reports as previewable,
				// by swapping download.do for preview.do in the same URL.
				if(AttachmentServiceHelper.ablePreView(type)){
					map.put("previewurl", attUrl.replace("download.do", "preview.do"));
				}
				map.put("type", obj.get("FEXTNAME"));
				map.put("description", obj.get("fdescription"));
				map.put("status", "success");
				map.put("fattachmentpanel", TPLATTACHMENTPANELAP);
				Date createdate = obj.getDate("fcreatetime");
				if(createdate!=null){
					map.put("createdate", createdate.getTime());
				}
				DynamicObject creator = (DynamicObject)obj.get("FCREATEMEN");
				if(creator!=null){
					// The creator is shown by the value of the name property that its basedata
					// entity type declares.
					map.put("creator",creator.get(((BasedataEntityType)creator.getDataEntityType()).getNameProperty()));
				}
				data.add(map);
			}
		}
				
		return data;
		
	}

	@SuppressWarnings({ "unchecked", "rawtypes" , "unused" })
	@Override
	public void afterCreateNewData(EventObject e) {
		
		// hideKeys gathers every control hidden on this page; entryHideKeys maps each entry to its
		// configured hidden columns.
		List<String> hideKeys = new ArrayList<>();
		Map<String,List<String>> entryHideKeys = new HashMap<>();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String billId = (String)formShowParameter.getCustomParam(BILLID);
		// Without a bill id both caches are still written, empty, so later readers find them, and
		// nothing is filled.
		if(billId==null){
			this.getPageCache().put(HIDEKEYS, StringUtils.join(hideKeys.toArray(),","));
			this.getPageCache().put(ENTRYHIDEKEYS,SerializationUtils.toJsonString(entryHideKeys));
			return;
		}
		List<String> headHideKeys = new ArrayList<>();
		List<String> disVisbleNumber = (List<String>) formShowParameter.getCustomParam("disvisblenumber");
		// A plain key hides a head field, and "entry.field" hides a column of that entry; keys
		// with more dots are ignored and duplicates are dropped. Example: ["amount",
		// "entryentity.price"] gives head [amount] and {entryentity: [price]}.
		for(String number:disVisbleNumber){
			String[] splits = number.split("\\.");
			if(splits.length==1){
				if(!headHideKeys.contains(number)){
					headHideKeys.add(number);
				}
			}else if(splits.length==2){
				List<String> list = entryHideKeys.get(splits[0]);
				if(list==null){
					list = new ArrayList<>();
					list.add(splits[1]);
					entryHideKeys.put(splits[0], list);
				}else {
					if(!list.contains(splits[1])){
						list.add(splits[1]);
						entryHideKeys.put(splits[0], list);
					}
				}
			}
		}
		// Written before the bill is parsed, so showBillDetail finds the map even if parsing
		// fails.
		this.getPageCache().put(ENTRYHIDEKEYS, SerializationUtils.toJsonString(entryHideKeys));
		String billType = (String)formShowParameter.getCustomParam(BILLTYPE);
		JSONArray configfields = (JSONArray) formShowParameter.getCustomParam(CONFIGFIELDS);
		String dynamicObjectInfo = (String)formShowParameter.getCustomParam(DYNAMICOBJECTINFO);
		DynamicObject bill = null;
		try{
			// On a parse failure a notification is shown and the method returns before HIDEKEYS is
			// written.
			bill = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo, billType);
		} catch (Exception exception) {
			log.error(WfUtils.getExceptionStacktrace(exception));
			this.getView().showTipNotification(ResManager.loadKDString("单据DynamicObject对象反序列化出错：请先检测单据是否有多基础资料类别，如有必须给定缺省值。", "WfBillSummaryCommonTpl_4", "bos-wf-formplugin"), 5000);
			return;
		}
		MetadataReader reader = new MetadataReader();
		// Loads the runtime entity metadata for the bill type; its field items are what range
		// fields are resolved against.
		String fid = reader.loadIdByNumber(billType,MetaCategory.Entity);
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(fid, MetaCategory.Entity);
		// 获取流程或单据实体支持的所有字段
		Map<String, EntityItem<?>> mapItems = WFBillSummaryUtil.getItems(entityMetadata);
		List<String> entryKeys = new ArrayList<>();
		Map<String,List<JSONObject>> entryColumns = new HashMap<>();
		StringBuilder notExistKeys = new StringBuilder();
		// Head fields are filled immediately; entry fields are only grouped by entrylocation in
		// first-seen order and handled in the loop that follows.
		for(int i=0; i<configfields.size();i++){
			JSONObject configField = configfields.getJSONObject(i);
			String fieldKey = configField.getString(FIELDKEY);
			String fieldType = configField.getString(FIELDTYPE);
			if(configField.getBoolean("isheadfield")){	// 单据头字段处理
				// Head fields of these two types are skipped entirely: not filled, not hidden.
				if ("BasedataPropField".equals(fieldType) || "ItemClassTypeField".equals(fieldType)) {
					continue;
				}
				WFBillSummaryUtil.setRefParentPropFieldValue(fieldType, fieldKey, null, bill, this.getModel(), log, null);
				Object value = null;
				if (StringUtils.equals(fieldType, "DateRangeField") || StringUtils.equals(fieldType, "TimeRangeField")) {
					// A range field is backed by two properties; it is hidden when configured
					// hidden or when either end is blank.
					boolean ifNotBlankValue = handleRangeFieldSuccess(mapItems, fieldKey, fieldType, bill, notExistKeys,this.getModel());
					if(headHideKeys.contains(fieldKey) || !ifNotBlankValue){
						this.getView().setVisible(Boolean.FALSE, fieldKey);
						hideKeys.add(fieldKey);
					}
				} else {
					try {
						// bill.get throws for a property the bill lacks; such keys are collected
						// for one notification and the field is skipped.
						value = bill.get(fieldKey);
					} catch (Exception e1) {
						notExistKeys.append(fieldKey).append(',');
						continue;
					}
					// A blank or configured-hidden field is hidden, but its value is still written
					// to the model below.
					if(headHideKeys.contains(fieldKey)||isBlackValue(value,fieldType)){
						this.getView().setVisible(Boolean.FALSE, fieldKey);
						hideKeys.add(fieldKey);
					}
					try {
						if("AttachmentField".equals(configField.getString("fieldtype"))){
							// An attachment field's collection is converted to attachment ids and
							// set on row 0.
							Object[] attIds = WFBillSummaryUtil.getAttachementValue((DynamicObjectCollection)value);
							this.getModel().setValue(fieldKey, attIds, 0);;
						}else{
							this.getModel().setValue(fieldKey, value);;
						}
					} catch (Exception exception) {
						// A failed setValue is only logged so the remaining fields are still
						// filled.
						log.warn(String.format("billSummary setValue error：field：%1$s，value:%2$s,errorMsg: %3$s", fieldKey,bill.get(fieldKey),exception.getMessage()));
					}
				}
			}else{
				String entryKey = configField.getString("entrylocation");
				if(!entryKeys.contains(entryKey)){
					entryKeys.add(entryKey);
				}
				List<JSONObject> list = entryColumns.get(entryKey);
				if(list==null){
					list = new ArrayList<>();
					list.add(configField);
				}else{
					list.add(configField);
				}
				entryColumns.put(entryKey, list);
			}
		}
		// Each entry is handled by its row count: none hides it all, one shows its columns inline,
		// and more shows the flex summary that opens the detail form.
		for(String entryKey:entryKeys){
			DynamicObjectCollection datas = null;
			try {
				datas = (DynamicObjectCollection)bill.get(entryKey);
			} catch (Exception e1) {
				notExistKeys.append(entryKey).append(',');
				continue;
			}
			if(datas.isEmpty()){
				// An empty entry hides its flex container and every configured column.
				this.getView().setVisible(Boolean.FALSE, FLEXPRE+entryKey);
				List<JSONObject> columns = entryColumns.get(entryKey);
				for(JSONObject column : columns){
					String columnKey = column.getString(FIELDKEY);
					this.getView().setVisible(Boolean.FALSE, columnKey);
					hideKeys.add(columnKey);
				}
				continue;
			}
			if(datas.size()==1){
				// A single row is shown inline, so the detail container is hidden.
				this.getView().setVisible(Boolean.FALSE, FLEXPRE+entryKey);
				List<String> list = entryHideKeys.get(entryKey);
				for(int i=0;i<datas.size();i++){
					List<JSONObject> columns = entryColumns.get(entryKey);
					for(JSONObject column : columns){
						String columnKey = column.getString(FIELDKEY);
						String columnType = column.getString(FIELDTYPE);
						if("ItemClassTypeField".equals(column.getString(FIELDTYPE))){
							continue;
						}
						WFBillSummaryUtil.setRefParentPropFieldValue(columnType, columnKey, null, (DynamicObject)datas.get(i), this.getModel(), log, null);
						Object value = null;
						if (StringUtils.equals(columnType, "DateRangeField") || StringUtils.equalsIgnoreCase(columnType, "TimeRangeField")) {
							// 处理日期范围字段
							boolean ifNotBlankValue = handleRangeFieldSuccess(mapItems, columnKey, columnType, (DynamicObject)datas.get(i), notExistKeys,this.getModel());
							// A range column stays visible only when it is shown by default, not
							// configured hidden, and both ends are non-blank.
							if (! column.getBooleanValue("isdefaultshow") || (null != list && list.contains(columnKey)) || ! ifNotBlankValue) {
								this.getView().setVisible(Boolean.FALSE, columnKey);
								hideKeys.add(columnKey);
							}
						}else {
							try {
								// When the column is not a property of the row and its control is
								// a BasedataPropEdit, the value is read through the referenced
								// basedata property and its display property and set as text
								// directly, bypassing the model.
								value = ((DynamicObject)datas.get(i)).get(columnKey);
							} catch (Exception e1) {
								Control control = this.getView().getControl(columnKey);
								if(control instanceof BasedataPropEdit){
									BasedataPropEdit basedataPropEdit = (BasedataPropEdit) control;
									Object object = null;
									try {
										String refBasedataProp = basedataPropEdit.getRefBasedataProp();
										object = ((DynamicObject)datas.get(i)).get(refBasedataProp);
									} catch (Exception exception) {
										notExistKeys.append(columnKey).append(',');
										continue;
									}
									if(object!=null){
										String refDisplayProp = basedataPropEdit.getRefDisplayProp();
										if(WfUtils.isEmpty(refDisplayProp)){
											log.warn("refDisplayProp is null."+columnKey);
											continue;
										}
										value = ((DynamicObject)object).get(refDisplayProp);
									}
									if(isBlackValue(value,columnType)){
										this.getView().setVisible(Boolean.FALSE, columnKey);
										hideKeys.add(columnKey);
									}
									if(value!=null){
										String showValue= "";
										// Localized values are shown in the current locale;
										// anything else uses toString.
										if(value instanceof ILocaleString){
											showValue = ((ILocaleString) value).getLocaleValue();
										} else {
											showValue = value.toString();
										}
										basedataPropEdit.setText(showValue);;
									}
									continue;
								}
								// Any other read failure is logged and value stays null, so the
								// column is hidden as blank below.
								log.warn(String.format("billSummary setValue error：fieldKey：%1$s,errorMsg: %2$s.", columnKey,e1.getMessage()));
							}
							if (StringUtils.equals(columnType, "DateRangeField") || StringUtils.equalsIgnoreCase(columnType, "TimeRangeField")) {
								continue;
							}
							// The value is set only for a column shown by default, not configured
							// hidden and not blank; otherwise the column is hidden.
							if(column.getBooleanValue("isdefaultshow")&&(null == list || !list.contains(columnKey))&&!isBlackValue(value,columnType)){
								try {
									if("AttachmentField".equals(column.getString("fieldtype"))){
										Object[] attIds = WFBillSummaryUtil.getAttachementValue((DynamicObjectCollection)value);
										this.getModel().setValue(columnKey, attIds, 0);
									}else{
										this.getModel().setValue(columnKey, value);;
									}
								} catch (Exception exception) {
									log.warn(String.format("billsummary setValue error：field：%1$s，value:%2$s,errorMgs: %3$s",columnKey ,value, exception.getMessage()));
								}
							}else{
								this.getView().setVisible(Boolean.FALSE, columnKey);
								hideKeys.add(columnKey);
							}
						}
					}
				}
				continue;
			} else if(datas.size()>1) {
				// With several rows the columns are hidden and the summary container is shown;
				// clicking its button opens wf_entrydetail for this entry.
				this.getView().setVisible(Boolean.TRUE, FLEXPRE+entryKey);
				List<JSONObject> columns = entryColumns.get(entryKey);
				for(JSONObject column : columns){
					String columnKey = column.getString("fieldkey");
					this.getView().setVisible(Boolean.FALSE, columnKey);
					hideKeys.add(columnKey);
				}
				this.addClickListeners(new String[]{BUTTONPRE+entryKey});
				continue;
			}
		}
		
		// Written only after every head and entry decision, since both collapse routines read it
		// to skip these keys.
		this.getPageCache().put(HIDEKEYS, StringUtils.join(hideKeys.toArray(),","));
		
		if (WfUtils.isNotEmpty(notExistKeys.toString())) {
			String info = ResManager.loadKDString("缺少业务字段“%s”，请联系管理员。", "WfBillSummaryCommonTpl_2", "bos-wf-formplugin");
			String notExistKeyStr = notExistKeys.toString();
			// Keys are collected with trailing commas, so "a,b," is trimmed to "a,b" before it is
			// formatted into the message.
			if (notExistKeyStr.endsWith(",")) {
				notExistKeyStr = notExistKeyStr.substring(0, notExistKeyStr.length()-1);
			}
			String format = String.format(info, notExistKeyStr);
			this.getView().showTipNotification(format);
		}
		
		try {
			// A failure to refresh the view is logged and rethrown as a business exception with a
			// user message.
			this.getView().updateView();
		} catch (Exception e1) {
			log.error("WfBillSummaryCommonTpl_afterCreateNewData_加载移动单据摘要时，发生异常！ e1 = ",e1);
			throw new KDBizException(ResManager.loadKDString("移动端单据摘要页面加载错误，请刷新重试或到移动端单据摘要配置页面处理。", "WfBillSummaryCommonTpl_7", "bos-wf-formplugin"));
		}
	}
	
	/**
	 * 判断单据字段是否需要隐藏
	 * @param value
	 * @param fieldType
	 * @return
	 */
	private boolean isBlackValue(Object value, String fieldType) {
		// A value counts as blank when it is an empty collection or when StringUtils.isBlank
		// accepts it; a TimeField holding Integer -1 also counts as blank.
		boolean result = value instanceof DynamicObjectCollection && ((DynamicObjectCollection)value).isEmpty()
				|| StringUtils.isBlank(value);
		try {
			if (StringUtils.equals(fieldType, "TimeField")
					&& Objects.nonNull(value)
					&& value instanceof Integer
					&& (Integer) value == -1) {
				result = true;
			}
		} catch(Exception e) {
			log.error("WfBillSummaryCommonTpl_isBlackValue特殊字段判控逻辑发生异常, e = ",e);
		}
		return result;
	}
	
	/**
	 * 处理日期范围、时间范围字段
	 * @param mapItems  实体支持的所有字段
	 * @param fieldKey	字段key
	 * @param fieldType 字段类型
	 * @param bill		单据对象
	 * @param notExistKeys	不存在字段key的集合
	 * @param model			单据模型
	 * @return	true  日期或者时间 值都不为 空
	 * 			false 日期或者时间 有一个值为 空
	 */
	private Boolean handleRangeFieldSuccess(Map<String, EntityItem<?>> mapItems, String fieldKey, String fieldType, DynamicObject bill, StringBuilder notExistKeys, IDataModel model) {
		// Resolves the range field's start and end property keys from the entity items. It returns
		// false without touching the model when the item is missing, either key is blank, or
		// either value is blank; otherwise it writes both values to the model. For TimeRangeField,
		// a -1 end still returns false, after the values are set.
		Object startValue;
		Object endValue;
		try {
			EntityItem<?> entity = mapItems.get(fieldKey);
			if (null == entity) {
				return false;
			}
			Pair<String, String> pair = WFBillSummaryUtil.getStartAndEndKey(entity);
			if (StringUtils.isBlank(pair.getKey()) || StringUtils.isBlank(pair.getValue())) {
				return false;
			}
			startValue = bill.get(pair.getKey());
			endValue = bill.get(pair.getValue());
			if (isBlackValue(startValue,fieldType) || isBlackValue(endValue,fieldType)) {
				return false;
			}
			model.setValue(pair.getKey(), startValue);
			model.setValue(pair.getValue(), endValue);
			if (StringUtils.equals(fieldType, "TimeRangeField")
					&& ((Integer) startValue == -1 || (Integer) endValue == -1)) {
				return false;
			}
			return true;
		} catch (Exception e1) {
			// Any exception, including a failed Integer cast of a time-range value, records the
			// key as missing and reports the range as not filled.
			log.warn("handleDateRangeField_error, 移动单据摘要处理日期范围或时间范围发生异常， columnKey = %1$s", fieldKey);
			notExistKeys.append(fieldKey).append(',');
			return false;
		}
	}
}
