/*
 * Drives the workflow administrator form. On load it fills the org function-type and business
 * cloud type combo lists and locks the form for users who may view but not save. It also resolves
 * the display names of each app row from leaf process categories and records a baseline model
 * snapshot for the change log. Before a save it checks required fields and that the chosen user
 * has no other administrator record, then stamps dates; after a successful save it writes a change
 * log, drops that user's admin cache and closes the form. The page cache carries state between
 * events: valid org-type keys, all leaf category names, and each app-number string mapped to its
 * joined localized names.
 */
package kd.bos.workflow.runtime.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.design.util.BaseChangeLogsUtil;
import kd.bos.workflow.design.util.IBaseChangeLogCallBack;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;

public class AdminsSettingPlugin extends AbstractWorkflowPlugin {

    /**
     * Entity id used both as this form's id and as the entity queried in validateUnique to find
     * other administrator records for the same user.
     */
    public static final String FORM_ID = "wf_administrator";

    // Control
    private static final String DELETE = "delete";
    private static final String ADDNEW = "addnew";
    private static final String ORGENTRY = "orgentry";
    private static final String ORGID = "orgid";
    private static final String ORGTYPE = "orgtype";
    private static final String INCLUDESUBORG = "includesuborg";
    private static final String DELETEAPP = "deleteapp";
    private static final String ADDNEWAPP = "addnewapp";
    private static final String APPENTRY = "appentry";
    private static final String BIZTYPE = "biztype";
    private static final String APPIDS = "appids";
    private static final String APPNUMBERS = "appnumbers";
    private static final String APPNAMES = "appnames";
    private static final String TYPE = "type";
    private static final String ID = "id";
    private static final String USER_ID = "userid";
    private static final String MODIFY_DATE = "modifydate";
    private static final String CREATE_DATE = "createdate";

    private static final String WF_ADMINISTRATOR = "wf_administrator";
    private static final String WF_APPSELECT = "wf_app_select";
    private static final String ADMIN = "admin";
    /**
     * Page cache key for the comma-joined org-type keys written by initOrgType and read back in
     * afterBindData.
     */
    private static final String TYPES = "types";
    /**
     * Page cache key for the JSON map of every leaf category number to its localized name, written
     * in afterBindData and read in closedCallBack.
     */
    private static final String DATACACHE = "dataCache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks arrive in itemClick; the button on the appnames text field arrives in
        // click through the listener added below.
        this.addItemClickListeners(new String[] { "advcontoolbarap", "advcontoolbarap1" });
        this.addClickListeners(new String[] { ORGID });
        TextEdit appNamesEdit = (TextEdit)this.getView().getControl("appnames");
        appNamesEdit.addButtonClickListener(this);
        this.showUsersAddCustomParam();
        this.showOrgAddCustomParam();
    }

    private void showUsersAddCustomParam() {
        BasedataEdit bosUserF7 = (BasedataEdit)this.getControl(USER_ID);
        // Every user F7 lookup passes externalUserType=all as a custom param to the picker form.
        bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
            parameter.setCustomParam("externalUserType", "all");
        });
    }

    private void showOrgAddCustomParam() {
        BasedataEdit bosOrgF7 = (BasedataEdit)this.getControl(ORGID);
        // The org picker receives the orgtype of the focused org row as orgFuncId, so each row's
        // lookup is tied to that row's function type.
        bosOrgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
            EntryGrid grid = (EntryGrid)getControl(ORGENTRY);
            int focusRow = grid.getEntryState().getFocusRow();
            String orgType = (String)this.getModel().getValue(ORGTYPE, focusRow);
            parameter.setCustomParam("orgFuncId", orgType);
        });
    }

    private void initOrgType() {
        // The service list is extended in place with one extra entry keyed "15" with a localized
        // label; this is the key afterAddRow uses as the default type.
        List<Map<String, String>> orgBizList = OrgUnitServiceHelper.getOrgBizSelectorList();
        Map<String, String> addOrgUnit = new HashMap<String, String>();
        addOrgUnit.put("15", ResManager.loadKDString("业务单元", "AdminsSettingPlugin_8", "bos-wf-formplugin", new Object[0]));
        orgBizList.add(addOrgUnit);
        if (WfUtils.isNotEmptyForCollection(orgBizList)) {
            StringBuilder types = new StringBuilder();
            List<ComboItem> items = new ArrayList<ComboItem>(orgBizList.size());
            // Each map may hold several entries; every entry becomes one combo item whose value is
            // the key, and every key is appended with a trailing comma, e.g. keys 1, 2 and 15 give
            // "1,2,15,".
            for (Map<String, String> m : orgBizList) {
                Iterator<Map.Entry<String, String>> iterator = m.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    items.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
                    types.append(entry.getKey()).append(",");
                }
            }
            // Must be cached before afterBindData reads it; the validity check there is a plain
            // contains on this joined string.
            this.getView().getPageCache().put(TYPES, types.toString());
            ComboEdit select = (ComboEdit)this.getControl(ORGTYPE);
            select.setComboItems(items);
        }
    }

    private void initBizType() {
        // Business cloud types are the process categories whose parent id is 10000, with each
        // category id as the combo value.
        List<ComboItem> items = this.getItemsByParentId("10000");
        ComboEdit select = (ComboEdit)this.getControl(BIZTYPE);
        select.setComboItems(items);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initOrgType();
        this.getView().setEnable(Boolean.FALSE, new String[] { TYPE });
        this.initBizType();
        // The user can only be chosen on a new record, i.e. when the show parameter has no pk id;
        // an existing record keeps its user.
        boolean userEnable = false;
        if (this.isAddNew()) {
            userEnable = true;
        }
        this.getView().setEnable(userEnable, new String[] { USER_ID });
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // Users for whom controlBtnByAdmin is true but who are not workflow managers get a
        // read-only form: the three org fields are disabled row by row and all four add/delete
        // buttons are hidden. beforeDoOperation also blocks their operations.
        if (WfAdminUtil.controlBtnByAdmin(userId) && !WfAdminUtil.isWfManager(userId)) {
            FieldEdit orgIdEdit = (FieldEdit)this.getControl(ORGID);
            FieldEdit orgTypeEdit = (FieldEdit)this.getControl(ORGTYPE);
            FieldEdit includeSubOrgEdit = (FieldEdit)this.getControl(INCLUDESUBORG);
            DynamicObjectCollection entrys = this.getModel().getEntryEntity(ORGENTRY);
            if (null != entrys && !entrys.isEmpty()) {
                int size = entrys.size();
                for (int i = 0; i < size; ++i) {
                    orgIdEdit.setEnable(ORGID, false, i);
                    orgTypeEdit.setEnable(ORGTYPE, false, i);
                    includeSubOrgEdit.setEnable(INCLUDESUBORG, false, i);
                }
            }
            this.getView().setVisible(false, new String[] { ADDNEW, DELETE, ADDNEWAPP, DELETEAPP });
        } else {
            // For other users, rows whose orgtype is no longer among the cached keys are reset to
            // empty. With types "1,2,15," a row of type "15" is kept and a row of type "9" is
            // cleared, so validateEmpty will then require it to be reset before saving.
            DynamicObjectCollection entrys = this.getModel().getEntryEntity(ORGENTRY);
            if (null != entrys && !entrys.isEmpty()) {
                String types = this.getPageCache().get(TYPES);
                int size = entrys.size();
                for (int i = 0; i < size; ++i) {
                    DynamicObject row = this.getModel().getEntryRowEntity(ORGENTRY, i);
                    if (row == null || !WfUtils.isNotEmpty(row.getString(ORGTYPE))) {
                        continue;
                    }
                    String type = row.getString(ORGTYPE);
                    if (types.contains(type))
                        continue;
                    this.getModel().setValue(ORGTYPE, "", i);
                }
            }
        }
        // Category names are loaded once per bind: cached as JSON for closedCallBack, then used to
        // fill app display names and the per-number cache entries.
        Map<String, ILocaleString> data = this.getUsedAppNames();
        this.getPageCache().put(DATACACHE, SerializationUtils.toJsonString(data));
        this.replaceAndPutCache(data);
        // Stores the baseline snapshot built by getViewModelArray under the admin key;
        // afterDoOperation passes the same key and callback when it writes the log.
        BaseChangeLogsUtil.putBaseModelCache(this.getView(), ADMIN, new IBaseChangeLogCallBack() {
            @Override
            public JSONArray getModelArray() {
                return AdminsSettingPlugin.this.getViewModelArray();
            }
        });
        // The remark is read-only and is rewritten with the localized description on every bind.
        this.getView().setEnable(Boolean.valueOf(false), new String[] {"remark" });
        this.getModel().setValue("remark", ResManager.loadKDString("管理员具有设计中心、管理中心、监控中心和基础资料的功能权限；当选择组织范围后，具有所选范围的流程设计列表、流程管理列表、运行期数据和工作流角色的数据权限。", "AdminsSettingPlugin_9", "bos-wf-formplugin", new Object[0]));
        // Clears the dirty flag last, so the programmatic setValue calls above (remark, cleared
        // org types, app names) do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only a successful Save is logged; the first success pk id is taken as this record's id.
        if (afterDoOperationEventArgs.getSource() instanceof Save && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String baseFormId = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0).toString();
            BaseChangeLogsUtil.addBaseLog(this.getView(), ADMIN, WF_ADMINISTRATOR, baseFormId, new IBaseChangeLogCallBack() {
                @Override
                public JSONArray getModelArray() {
                    return AdminsSettingPlugin.this.getViewModelArray();
                }
            });

            // Drops the cached admin entry for the saved user's id, since the saved record changes
            // that user's scope.
            Object user = getModel().getValue("userid");
            DynamicObject userObject = (DynamicObject)user;
            if (null != userObject) {
                String userId = userObject.getString("id");
                WfAdminUtil.removeWfAdminCache(userId);
            }

            // The form closes only after logging and cache removal are done.
            this.getView().close();
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        if (ORGENTRY.equals(entryName)) {
            // A new org row defaults to type "15", the key initOrgType always appends, so the
            // default is always a valid combo value.
            int index = e.getRowDataEntities()[0].getRowIndex();
            this.getModel().setValue(ORGTYPE, "15", index);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The restricted-user check cancels any operation routed through here, not only Save.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        if (WfAdminUtil.controlBtnByAdmin(userId) && !WfAdminUtil.isWfManager(userId)) {
            args.cancel = true;
            this.getView().showTipNotification(ResManager.loadKDString("仅流程管理员可保存。", "AdminsSettingPlugin_10", "bos-wf-formplugin", new Object[0]));
        } else if (args.getSource() instanceof Save) {
            if (!this.validateModelValue()) {
                args.cancel = true;
            } else
                this.prepareModelValue();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Delete buttons act on the selected rows, not the focused row, and show a "no row
        // selected" tip when none is selected.
        switch (evt.getItemKey()) {
            case ADDNEWAPP:
                this.getModel().createNewEntryRow(APPENTRY);
                break;
            case DELETE:
                EntryGrid orgGrid = (EntryGrid)this.getControl(ORGENTRY);
                int[] orgFocusRows = orgGrid.getEntryState().getSelectedRows();
                if (orgFocusRows.length > 0) {
                    this.getModel().deleteEntryRows(ORGENTRY, orgFocusRows);
                } else
                    StandardTips.view(this.getView()).notSelectRow();
                break;
            case DELETEAPP:
                EntryGrid appGrid = (EntryGrid)this.getControl(APPENTRY);
                int[] appFocusRows = appGrid.getEntryState().getSelectedRows();
                if (appFocusRows.length > 0) {
                    this.getModel().deleteEntryRows(APPENTRY, appFocusRows);
                } else {
                    StandardTips.view(this.getView()).notSelectRow();
                }
                break;
            // Opens the same app picker as the appnames field button when a toolbar item carries
            // that key.
            case APPNAMES:
                this.openAppSelectWin();
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control key is lower-cased before comparing, so a key differing only in case still
        // matches.
        String key = ((Control)evt.getSource()).getKey().toLowerCase();
        if (APPNAMES.equals(key)) {
            this.openAppSelectWin();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Handles only the app picker's callback; the return data must be a Map carrying appids,
        // appnumbers and appnames.
        if (WF_APPSELECT.equalsIgnoreCase(e.getActionId())) {
            Object returnData = e.getReturnData();
            if (returnData instanceof Map) {
                Map<String, String> appInfos = (Map)returnData;
                EntryGrid grid = (EntryGrid)this.getControl(APPENTRY);
                // Results go into the first focused app row, the same row openAppSelectWin read
                // the biztype from, as long as focus has not moved.
                int[] focusRows = grid.getEntryState().getFocusRows();
                if (focusRows.length > 0) {
                    int index = focusRows[0];
                    String appNumbers = appInfos.get(APPNUMBERS);
                    this.getModel().setValue(APPIDS, appInfos.get(APPIDS), index);
                    this.getModel().setValue(APPNUMBERS, appNumbers, index);
                    this.getModel().setValue(APPNAMES, appInfos.get(APPNAMES), index);
                    // Deserialized as a plain Map, so each value is a map of language to text,
                    // which is why LocaleString.fromMap wraps each lookup.
                    Map<String, ILocaleString> allAppNames = (Map<String, ILocaleString>)SerializationUtils.fromJsonString(this.getPageCache().get(DATACACHE), Map.class);
                    // Several numbers, e.g. "A,B", have the localized names of A and B joined with
                    // "," per language. The result is cached under the whole "A,B" string, which
                    // is the key getViewModelArray looks up for the change log.
                    if (appNumbers != null && appNumbers.contains(",")) {
                        ILocaleString names = BaseChangeLogsUtil.newMultiLangString("");
                        String[] keys = appNumbers.split(",");
                        for (String key : keys) {
                            names = WfMultiLangUtils.jointILocaleString(names, LocaleString.fromMap(allAppNames.get(key)), ",");
                        }
                        this.getPageCache().put(appNumbers, SerializationUtils.toJsonString(names));
                    } else {
                        // A single number caches its own name directly; an unknown number caches
                        // the JSON of a null value.
                        this.getPageCache().put(appNumbers, SerializationUtils.toJsonString(allAppNames.get(appNumbers)));
                    }
                }
            }
        }

    }

    /**
     * createdate is stamped only for a new record; modifydate is stamped on every save.
     */
    private void prepareModelValue() {
        if (this.isAddNew()) {
            this.getModel().setValue(CREATE_DATE, WfUtils.now());
            this.getModel().setValue(MODIFY_DATE, WfUtils.now());
        } else {
            this.getModel().setValue(MODIFY_DATE, WfUtils.now());
        }
    }

    private boolean validateModelValue() {
        // Empty fields are checked first and uniqueness second; the first failure shows an error
        // and stops the save.
        String emptyErrorMessage = this.validateEmpty();
        if (WfUtils.isNotEmpty(emptyErrorMessage)) {
            this.getView().showErrorNotification(
                String.format(ResManager.loadKDString("“%s”不能为空，请设置。", "AdminsSettingPlugin_2", "bos-wf-formplugin", new Object[0]), emptyErrorMessage));
            return false;
        } else if (!this.validateUnique()) {
            this.getView().showErrorNotification(ResManager.loadKDString("该用户已存在于组织范围下。", "AdminsSettingPlugin_3", "bos-wf-formplugin", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Relies on validateEmpty having run first, so the user value is non-null when it is cast
     * here.
     */
    private boolean validateUnique() {
        Object user = this.getModel().getValue(USER_ID);
        Long userId = ((DynamicObject)user).getLong(ID);
        Object id = this.getPKID();
        boolean isAddNew = WfUtils.isNullObject(id);
        QFilter[] filters = null;
        QFilter userFilter = new QFilter(USER_ID, "=", userId);
        // On a new record any existing row for the user is a conflict; when editing, the record's
        // own id is excluded with <>. For example, user 7 editing record 100 fails only if another
        // record with user 7 exists.
        if (isAddNew) {
            filters = new QFilter[] { userFilter };
        } else {
            QFilter idFilter = new QFilter(ID, "<>", id);
            filters = new QFilter[] { userFilter, idFilter };
        }
        if (QueryServiceHelper.exists(FORM_ID, filters)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the space-separated labels of the missing fields, or an empty string when nothing is
     * missing.
     */
    private String validateEmpty() {
        StringBuilder errorMessage = new StringBuilder();
        Object user = this.getModel().getValue(USER_ID);
        if (user == null) {
            errorMessage.append(ResManager.loadKDString("人员 ", "AdminsSettingPlugin_4", "bos-wf-formplugin", new Object[0]));
        }
        DynamicObjectCollection orgentry = this.getModel().getEntryEntity(ORGENTRY);
        if (WfUtils.isNotEmptyForCollection(orgentry)) {
            Iterator iterator = orgentry.iterator();
            // Each loop stops as soon as the shared message is non-empty. If the user is missing,
            // only the first org row and the first app row are checked, and only the first failing
            // row is reported.
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                DynamicObject item = (DynamicObject)iterator.next();
                if (item != null && WfUtils.isEmptyString(item.get(ORGTYPE))) {
                    errorMessage.append(ResManager.loadKDString("职能类型", "AdminsSettingPlugin_11", "bos-wf-formplugin", new Object[0])).append(" ");
                }
                if (item != null && WfUtils.isEmptyString(item.get(ORGID))) {
                    errorMessage.append(ResManager.loadKDString("管辖组织", "AdminsSettingPlugin_12", "bos-wf-formplugin", new Object[0])).append(" ");
                }
            } while (errorMessage.length() <= 0);
        }

        DynamicObjectCollection items = this.getModel().getEntryEntity(APPENTRY);
        if (WfUtils.isNotEmptyForCollection(items)) {
            Iterator iterator = items.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                DynamicObject item = (DynamicObject)iterator.next();
                if (item != null && WfUtils.isEmptyString(item.get(BIZTYPE))) {
                    errorMessage.append(ResManager.loadKDString("业务云类型 ", "AdminsSettingPlugin_5", "bos-wf-formplugin", new Object[0]));
                }
                if (item != null && WfUtils.isEmptyString(item.get(APPNAMES))) {
                    errorMessage.append(ResManager.loadKDString("管辖应用", "AdminsSettingPlugin_6", "bos-wf-formplugin", new Object[0])).append(" ");
                }
            } while (errorMessage.length() <= 0);
        }
        return errorMessage.toString();
    }

    /**
     * The pk id comes from the base show parameter and is empty for a new record.
     */
    private Object getPKID() {
        BaseShowParameter baseShowParameter = (BaseShowParameter)this.getView().getFormShowParameter();
        return baseShowParameter.getPkId();
    }

    /**
     * New means the pk id is an empty string by WfUtils.isEmptyString; validateUnique makes its
     * own check with isNullObject.
     */
    private boolean isAddNew() {
        return WfUtils.isEmptyString(this.getPKID());
    }

    /**
     * Builds the snapshot used for change logging. Each org row with a non-null org gives an
     * object with the org's localized name JSON and its include-suborg state; each app row gives
     * biztype, cached names and receivemsg. Org rows without an org are skipped, while app rows
     * are always included.
     */
    private JSONArray getViewModelArray() {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < this.getModel().getEntryRowCount(ORGENTRY); ++i) {
            DynamicObject orgObject = (DynamicObject)this.getView().getControl(ORGENTRY).getModel().getValue(ORGID, i);
            Object state = this.getView().getControl(ORGENTRY).getModel().getValue(INCLUDESUBORG, i);
            if (null != orgObject) {
                JSONObject org = new JSONObject();
                org.put("org", SerializationUtils.toJsonString(orgObject.getLocaleString("name")));
                org.put("state", state);
                arr.add(org);
            }
        }
        IDataModel model = this.getView().getControl(APPENTRY).getModel();
        for (int i = 0; i < this.getModel().getEntryRowCount(APPENTRY); ++i) {
            String bizType = (String)model.getValue(BIZTYPE, i);
            String appNumbers = (String)model.getValue(APPNUMBERS, i);
            Object receiveMsg = model.getValue("receivemsg", i);
            JSONObject app = new JSONObject();
            app.put(BIZTYPE, bizType);
            // Names come from the page cache keyed by the row's app-number string, filled by
            // replaceAndPutCache or closedCallBack; an uncached string gives null.
            app.put(APPNAMES, this.getPageCache().get(appNumbers));
            app.put("receivemsg", receiveMsg);
            arr.add(app);
        }
        return arr;
    }

    /**
     * parentId must be a numeric string, since it is parsed as a long; no categories give an empty
     * list.
     */
    private List<ComboItem> getItemsByParentId(String parentId) {
        List<ComboItem> items = new ArrayList<ComboItem>(8);
        List<ProcessCategoryEntity> processCategoryEntities = this.getRepositoryService().getProcateByParentId(Long.parseLong(parentId), null);
        if (WfUtils.isNotEmptyForCollection(processCategoryEntities)) {
            for (ProcessCategoryEntity entity : processCategoryEntities) {
                items.add(new ComboItem(LocaleString.fromMap(entity.getILocaleStringName()), entity.getId() + ""));
            }
        }
        return items;
    }

    /**
     * Maps every leaf category (isleaf = 1) number to its localized name; if a number repeats, the
     * last entity read wins.
     */
    private Map<String, ILocaleString> getUsedAppNames() {
        Map<String, ILocaleString> ret = new HashMap<String, ILocaleString>(8);
        QFilter qFilter = new QFilter("isleaf", "=", "1");
        List<ProcessCategoryEntity> cates = this.getRepositoryService().findEntitiesByFilters("wf_processcagetory", new QFilter[] { qFilter }, "number,name", null);
        if (WfUtils.isNotEmptyForCollection(cates)) {
            for (ProcessCategoryEntity cate : cates) {
                ret.put(cate.getNumber(), cate.getILocaleStringName());
            }
        }
        return ret;
    }

    /**
     * For each app row, it writes the joined localized names into the page cache under the row's
     * app-number string and sets the row's display name in the request language.
     */
    private void replaceAndPutCache(Map<String, ILocaleString> allAppNames) {
        Lang lang = RequestContext.get().getLang();
        IDataModel model = this.getView().getControl(APPENTRY).getModel();
        for (int i = 0; i < this.getModel().getEntryRowCount(APPENTRY); ++i) {
            String appNumbers = (String)model.getValue(APPNUMBERS, i);
            // Example: numbers "A,B" join the names of A and B with "," and show the current
            // language's value.
            if (appNumbers != null && appNumbers.contains(",")) {
                ILocaleString names = BaseChangeLogsUtil.newMultiLangString("");
                String[] keys = appNumbers.split(",");
                for (String key : keys) {
                    names = WfMultiLangUtils.jointILocaleString(names, allAppNames.get(key), ",");
                }
                this.getPageCache().put(appNumbers, SerializationUtils.toJsonString(names));
                model.setValue(APPNAMES, names.get(lang.toString()), i);
                continue;
            }
            // A single number is cached even when unknown, but the row's display name is set only
            // when a name exists.
            this.getPageCache().put(appNumbers, SerializationUtils.toJsonString(allAppNames.get(appNumbers)));
            if (null == allAppNames.get(appNumbers)) {
                continue;
            }
            model.setValue(APPNAMES, allAppNames.get(appNumbers).get(lang.toString()), i);
        }
    }

    private void openAppSelectWin() {
        // A biztype is required on the focused app row, because the picker is opened with it as
        // parentId to list that type's apps.
        String bizTypeId = null;
        EntryGrid grid = (EntryGrid)this.getControl(APPENTRY);
        int[] focusRows = grid.getEntryState().getFocusRows();
        if (focusRows.length > 0) {
            int index = focusRows[0];
            bizTypeId = (String)this.getModel().getValue(BIZTYPE, index);
        }
        if (null != bizTypeId) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId(WF_APPSELECT);
            parameter.setCustomParam("parentId", bizTypeId);
            // The callback action id must match the one closedCallBack checks, so the result is
            // written back to the row.
            parameter.setCloseCallBack(new CloseCallBack(this, WF_APPSELECT));
            this.getView().showForm(parameter);
        } else {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择业务云类型。", "AdminsSettingPlugin_7", "bos-wf-formplugin", new Object[0]));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        // Only the first change entry is read, giving the new value and the row that changed.
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        // Changing the business cloud type clears the row's app fields, because the apps were
        // chosen under the previous type.
        if (BIZTYPE.equals(propName)) {
            this.getModel().setValue(APPNAMES, "", rowIndex);
            this.getModel().setValue(APPIDS, "", rowIndex);
            this.getModel().setValue(APPNUMBERS, "", rowIndex);
        }
        if (APPNAMES.equals(propName)) {
            // Clearing the app names also clears ids and numbers, so no hidden app ids remain
            // without a visible name.
            if (WfUtils.isEmptyString(newValue)) {
                this.getModel().setValue(APPIDS, "", rowIndex);
                this.getModel().setValue(APPNUMBERS, "", rowIndex);
            }
        }
    }
}
