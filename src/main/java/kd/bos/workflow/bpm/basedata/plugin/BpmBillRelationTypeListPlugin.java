/*
 * Manages the bill relation type list. It hides one fixed record, enables or disables the selected
 * types from the toolbar, and refuses to disable or delete a type that is still used by a relation
 * model. itemClick collects the selected primary keys and checks a specific permission; when the
 * check fails, it shows a tip, writes an operation log entry and returns. The disable path and the
 * standard Delete operation both call queryUseInfo, which returns a non-empty builder when any
 * type is in use or when the query fails. beforeDoOperation cancels the delete in that case, and
 * it cancels the standard status conversions keyed enable or disable so that only itemClick
 * changes state.
 */
package kd.bos.workflow.bpm.basedata.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * List plugin for bill relation types: handles enabling, disabling and deletion checks.
 */
public class BpmBillRelationTypeListPlugin extends AbstractListPlugin implements ClickListener {

    /**
     * These item keys double as the status-convert operation keys checked in beforeDoOperation, so
     * the two uses must match.
     */
    public static final String BTN_ENABLE = "enable";
    public static final String BTN_DISABLE = "disable";

    @Override
    public void setFilter(SetFilterEvent e) {
        // The parent filters are applied first and the extra condition is added to the same list,
        // so all of them must hold.
        super.setFilter(e);
        // hide one fixed relation type from the list
        e.getQFilters().add(new QFilter("id", "!=", 1276850103339983872L));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        ListView view = (ListView) this.getView();

        ListSelectedRowCollection rows = view.getSelectedRows();
        if (!rows.isEmpty()) {

            // pkArr is used both for loading and, through Arrays.asList, as the id list for
            // queryUseInfo in the disable path.
            Object[] pkArr = new Object[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                pkArr[i] = rows.get(i).getPrimaryKeyValue();
            }
            StringBuilder sblog = new StringBuilder();
            // This localized title is used only as the prefix of the log text written when a
            // permission check fails.
            String title = ResManager.loadKDString("\u8d8a\u6743\u8bbf\u95ee", "BpmBillRelationTypeListPlugin_15", "bos-wf-formplugin" );

            if (BTN_ENABLE.equals(key)) {
                String formId = "bpm_billrelationtype";
                // The localized operation name fills the second placeholder of the success log
                // message.
                String enableName = ResManager.loadKDString("\u542f\u7528", "BpmBillRelationTypeListPlugin_11", "bos-wf-formplugin" );

                // The user id is parsed as a long, so a non-numeric id throws
                // NumberFormatException before the permission check runs.
                if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                        "194JD185SVFC", "bpm_billrelationtype", "4730fc5d000000ac")) {
                    String hasEnablePerm =  ResManager.loadKDString("\u60a8\u6ca1\u6709\u201c\u5355\u636e\u5173\u7cfb\u7c7b\u578b\u201d\u7684\u201c\u542f\u7528\u201d\u6743\u9650\u3002",
                            "BpmBillRelationTypeListPlugin_13", "bos-wf-formplugin" );
                    this.getView().showTipNotification(hasEnablePerm);


                    // The denied attempt is logged with a null message template and a single
                    // argument that joins the title and the tip text.
                    WfUtils.addOpLog(formId, BTN_ENABLE,
                            new MultiLangEnumBridge("\u542f\u7528", "BpmBillRelationTypeListPlugin_11", "bos-wf-formplugin"),
                            null,
                            new Object[]{String.format("%s\uff1a%s", title, hasEnablePerm)});

                    return;
                }

                MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
                DynamicObject[] objs = BusinessDataServiceHelper.load(pkArr, entityType);
                for (DynamicObject obj : objs) {
                    // Each record is appended as name-number plus a comma. For example, types X/1
                    // and Y/2 give "X-1,Y-2,", and the log call later drops the final comma.
                    sblog.append(obj.get("name")).append('-').append(obj.get("number")).append(',');
                    obj.set("enable", '1');
                }

                // Save runs before the log, so a save that throws leaves no success log entry.
                BusinessDataServiceHelper.save(entityType, objs);

                WfUtils.addOpLogByAppId("194JD185SVFC", formId, BTN_ENABLE,
                        new MultiLangEnumBridge("\u542f\u7528", "BpmBillRelationTypeListPlugin_11", "bos-wf-formplugin"),
                        new MultiLangEnumBridge("\u5173\u7cfb\u7c7b\u578b%1$s\u88ab%2$s\u3002",
                                "BpmBillRelationTypeListPlugin_10", "bos-wf-formplugin"),
                        new Object[]{sblog.substring(0, sblog.length() - 1), enableName});

                this.getView().showSuccessNotification(
                        ResManager.loadKDString("\u542f\u7528\u6210\u529f\u3002",
                                "BpmBillRelationTypeListPlugin_5", "bos-wf-formplugin" ),3000);
                // The view is updated after the save so the list shows the new enable values.
                view.updateView();

            } else if (BTN_DISABLE.equals(key)) {
                String formId = "bpm_billrelationtype";
                String disableName = ResManager.loadKDString("\u7981\u7528", "BpmBillRelationTypeListPlugin_9", "bos-wf-formplugin" );

                if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                        "194JD185SVFC", "bpm_billrelationtype", "47160c2b000000ac")) {
                    String hasDisablePerm =  ResManager.loadKDString("\u60a8\u6ca1\u6709\u201c\u5355\u636e\u5173\u7cfb\u7c7b\u578b\u201d\u7684\u201c\u7981\u7528\u201d\u6743\u9650\u3002",
                            "BpmBillRelationTypeListPlugin_14", "bos-wf-formplugin" );
                    this.getView().showTipNotification(hasDisablePerm);

                    // As in the enable branch, a denied disable is logged with the title and the
                    // tip text joined by the format pattern.
                    WfUtils.addOpLog(formId, BTN_DISABLE,
                            new MultiLangEnumBridge("\u7981\u7528", "BpmBillRelationTypeListPlugin_9", "bos-wf-formplugin"),
                            null,
                            new Object[]{String.format("%s\uff1a%s", title, hasDisablePerm)});

                    return;
                }

                // a relation type still referenced by a relation model cannot be disabled
                StringBuilder sb = queryUseInfo(Arrays.asList(pkArr), disableName);
                // A failed usage query returns a non-empty result, so the disable is refused.
                if (sb.length() > 0) {
                    // Nothing is loaded or saved when any selected type is in use, so the whole
                    // selection is refused together. For example, if three types are selected and
                    // one is in use, all three stay unchanged.
                    this.getView().showTipNotification(
                            ResManager.loadKDString("\u5355\u636e\u5173\u7cfb\u914d\u7f6e\u5728\u4f7f\u7528\u4e2d\uff0c\u4e0d\u80fd\u7981\u7528\u3002",
                                    "BpmBillRelationTypeListPlugin_4", "bos-wf-formplugin"),3000);
                } else {
                    // This branch is reached only when queryUseInfo found no usage and did not
                    // fail.
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
                    DynamicObject[] objs = BusinessDataServiceHelper.load(pkArr, entityType);
                    for (DynamicObject obj : objs) {
                        obj.set("enable", '0');
                        sblog.append(obj.get("name")).append('-').append(obj.get("number")).append(',');
                    }

                    BusinessDataServiceHelper.save(entityType, objs);

                    WfUtils.addOpLogByAppId("194JD185SVFC", formId, BTN_DISABLE,
                            new MultiLangEnumBridge("\u7981\u7528", "BpmBillRelationTypeListPlugin_9", "bos-wf-formplugin"),
                            new MultiLangEnumBridge("\u5173\u7cfb\u7c7b\u578b%1$s\u88ab%2$s\u3002",
                                    "BpmBillRelationTypeListPlugin_10", "bos-wf-formplugin"),
                            new Object[]{sblog.substring(0, sblog.length() - 1), disableName});

                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("\u7981\u7528\u6210\u529f\u3002",
                                    "BpmBillRelationTypeListPlugin_6", "bos-wf-formplugin"),3000);
                    view.updateView();
                }

            }
        } else {
            if (BTN_ENABLE.equals(key) || BTN_DISABLE.equals(key)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002",
                                "BpmBillRelationTypeListPlugin_1", "bos-wf-formplugin"),3000);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        Object key = evt.getSource();
        if (key instanceof Delete) {
            // Delete takes its selection from the event data, not from the view.
            ListSelectedRowCollection ids = evt.getListSelectedData();
            // collectionToList casts every key to Long, so non-Long primary keys throw here.
            List<Object> list = collectionToList(ids);
            String delete = ResManager.loadKDString("\u5220\u9664", "BpmBillRelationTypeListPlugin_12", "bos-wf-formplugin" );
            // If the query fails, queryUseInfo has already shown its own tip, and the tip below is
            // shown as well.
            StringBuilder sb = queryUseInfo(list, delete);
            // a relation type still referenced by a relation model cannot be deleted
            if (sb.length() > 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("\u5355\u636e\u5173\u7cfb\u914d\u7f6e\u5728\u4f7f\u7528\u4e2d\uff0c\u4e0d\u80fd\u5220\u9664\u3002",
                                "BpmBillRelationTypeListPlugin_2", "bos-wf-formplugin"),3000);
                // Cancelling stops the delete for the whole selection, not only for the types that
                // are in use.
                evt.setCancel(Boolean.TRUE);
            }
        } else if (key instanceof StatusConvert) {
            StatusConvert sc = (StatusConvert) key;
            // The standard enable and disable conversions are cancelled because itemClick already
            // performs them, along with the permission and usage checks.
            if (BTN_ENABLE.equals(sc.getOperateKey()) || BTN_DISABLE.equals(sc.getOperateKey())) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * Collects the names of the given relation types that are referenced by a relation model.
     *
     * @param ids    relation type ids
     * @param opName name of the requested operation
     * @return names of the referenced relation types, comma separated; empty if none
     */
    private StringBuilder queryUseInfo(List<Object> ids, String opName) {
        // Relation models are joined to types by number. Because the where clause requires a.fid
        // to be one of the ids, only models whose type is among the given ids produce rows.
        // batchQueryByIn supplies the values for the trailing IN.
        String sql = "select a.fnumber relationType, a.fname name, b.fnumber number from t_bpm_relationmodel b LEFT JOIN t_bpm_billrelationtype a on a.fnumber = b.frelationtype where a.fid in ";
        // Only the length of sb is tested by both callers, so the names it holds matter only
        // through whether it is empty.
        StringBuilder sb = new StringBuilder();
        // log collects names from rows whose model number is empty. It is not part of the returned
        // value.
        StringBuilder log = new StringBuilder();
        try {
            // Try-with-resources closes the DataSet after iteration, even when iteration throws,
            // and the outer catch then handles the failure.
            try (DataSet ds = WfUtils.batchQueryByIn(
                    sql,
                    WfUtils.formatInQueryParam(ids, 100, false),
                    "bpm_relationQuery",
                    true)) {
                Iterator<Row> rows = ds.iterator();
                while (rows.hasNext()) {
                    Row r = rows.next();
                    // A type used by two models appears twice, for example "T1,T1,", which still
                    // just makes sb non-empty.
                    if (WfUtils.isNotEmpty(r.getString("number"))) {
                        sb.append(r.get("name")).append(',');
                    } else {
                        log.append(r.get("name")).append(',');
                    }
                }

            }
        } catch (Exception e) {
            // Any query failure is reported as a tip and not rethrown. The returned builder is made
            // non-empty so that callers refuse the operation.
            sb.append(opName).append(',');
            String exceptionInfo= ResManager.loadKDString("\u4e0d\u80fd\u64cd\u4f5c\uff0c\u5b58\u5728\u5355\u636e\u5173\u7cfb\u914d\u7f6e\u7684\u6570\u636e\u3002",
                    "BpmBillRelationTypeListPlugin_3", "bos-wf-formplugin");
            // The failure tip is shown for 3000, the same duration the other tips in this class
            // use.
            this.getView().showTipNotification(
                    exceptionInfo
                    ,3000);
        }
        return sb;
    }

    /**
     * Converts the selected rows into a list of their primary keys.
     */
    public static List<Object> collectionToList(ListSelectedRowCollection key) {
        // The keys are added in the order the selection iterates, so duplicates are kept.
        List<Object> list = new ArrayList<>();
        Iterator<ListSelectedRow> iterator = key.iterator();
        while (iterator.hasNext()) {
            ListSelectedRow next = iterator.next();
            // The cast to Long throws ClassCastException for keys of another type; a null key is
            // added as null.
            Long id = (Long) next.getPrimaryKeyValue();
            list.add(id);
        }
        return list;
    }
}
