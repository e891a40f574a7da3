/*
 * Enables or disables the selected bill relation models from the list toolbar. itemClick collects
 * the primary keys of the selected rows and checks a specific permission for the current user. It
 * then loads the entities, sets their enable field to '1' or '0', saves them, writes an operation
 * log naming each changed record and refreshes the list. beforeDoOperation cancels the standard
 * status-convert operations that use the same keys, so the state change happens only through
 * itemClick. collectionToList is a static helper that turns a row selection into a list of primary
 * keys.
 */
package kd.bos.workflow.bpm.basedata.plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * List plugin for bill relation models: handles enabling and disabling of the selected rows.
 */
public class BpmBillRelationModelListPlugin extends AbstractListPlugin implements ClickListener {

    /**
     * These toolbar item keys are also compared with status-convert operation keys in
     * beforeDoOperation, so both meanings must stay equal.
     */
    public static final String BTN_ENABLE = "enable";
    public static final String BTN_DISABLE = "disable";

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        ListView view = (ListView) this.getView();

        ListSelectedRowCollection rows = view.getSelectedRows();
        if (!rows.isEmpty()) {
            // Primary keys are copied in selection order into an array, which is the form
            // BusinessDataServiceHelper.load accepts.
            Object[] pkArr = new Object[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                pkArr[i] = rows.get(i).getPrimaryKeyValue();
            }
            // Each loaded record is appended as name-number plus a comma, so two records give
            // "A-01,B-02,". The log call later drops the final comma with substring.
            StringBuilder sblog = new StringBuilder();
            if (BTN_ENABLE.equals(key)) {
                String formId = "bpm_billrelationmodel";
                // The user id from the request context is parsed as a long, so a non-numeric id
                // throws NumberFormatException. Without the permission, the method shows a tip and
                // returns before anything is loaded or saved.
                if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                        "194JD185SVFC", "bpm_billrelationmodel", "4730fc5d000000ac")) {
                    String hasEnablePerm = ResManager.loadKDString("\u60a8\u6ca1\u6709\u201c\u5355\u636e\u5173\u7cfb\u7c7b\u578b\u201d\u7684\u201c\u542f\u7528\u201d\u6743\u9650\u3002",
                            "BpmBillRelationModelListPlugin_1", "bos-wf-formplugin");
                    this.getView().showTipNotification(hasEnablePerm);
                    return;
                }
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
                // Only the records that actually load are changed and logged, because the loop
                // walks the loaded array and not pkArr.
                DynamicObject[] objs = BusinessDataServiceHelper.load(pkArr, entityType);
                for (DynamicObject obj : objs) {
                    obj.set("enable", '1');
                    sblog.append(obj.get("name")).append('-').append(obj.get("number")).append(',');
                }

                // In this branch the log entry is written before save, so it is already recorded
                // if the save throws.
                WfUtils.addOpLogByAppId("194JD185SVFC", formId, BTN_ENABLE,
                        new MultiLangEnumBridge("\u542f\u7528", "BpmBillRelationTypeListPlugin_11", "bos-wf-formplugin"),
                        new MultiLangEnumBridge("\u5173\u7cfb\u914d\u7f6e%1$s\u88ab\u542f\u7528\u3002",
                                "BpmBillRelationModelListPlugin_3", "bos-wf-formplugin"),
                        new Object[]{sblog.substring(0, sblog.length() - 1)});

                BusinessDataServiceHelper.save(entityType, objs);
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("\u542f\u7528\u6210\u529f\u3002",
                                "BpmBillRelationTypeListPlugin_5", "bos-wf-formplugin"),3000);
                // The list is refreshed after the save so the new enable values are shown.
                view.refresh();

            } else if (BTN_DISABLE.equals(key)) {
                String formId = "bpm_billrelationmodel";
                if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                        "194JD185SVFC", "bpm_billrelationmodel", "47160c2b000000ac")) {
                    String hasDisablePerm = ResManager.loadKDString("\u60a8\u6ca1\u6709\u201c\u5355\u636e\u5173\u7cfb\u7c7b\u578b\u201d\u7684\u201c\u7981\u7528\u201d\u6743\u9650\u3002",
                            "BpmBillRelationModelListPlugin_2", "bos-wf-formplugin");
                    this.getView().showTipNotification(hasDisablePerm);
                    return;
                }
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
                DynamicObject[] objs = BusinessDataServiceHelper.load(pkArr, entityType);
                for (DynamicObject obj : objs) {
                    // The disable branch writes the char '0' where the enable branch writes '1'.
                    obj.set("enable", '0');
                    sblog.append(obj.get("name")).append('-').append(obj.get("number")).append(',');
                }

                // In this branch save runs before the log entry, the reverse of the enable branch.
                BusinessDataServiceHelper.save(entityType, objs);

                WfUtils.addOpLogByAppId("194JD185SVFC", formId, BTN_DISABLE,
                        new MultiLangEnumBridge("\u7981\u7528", "BpmBillRelationTypeListPlugin_9", "bos-wf-formplugin"),
                        new MultiLangEnumBridge("\u5173\u7cfb\u914d\u7f6e%1$s\u88ab\u7981\u7528\u3002",
                                "BpmBillRelationModelListPlugin_4", "bos-wf-formplugin"),
                        new Object[]{sblog.substring(0, sblog.length() - 1)});

                this.getView().showSuccessNotification(
                        ResManager.loadKDString("\u7981\u7528\u6210\u529f\u3002",
                                "BpmBillRelationTypeListPlugin_6", "bos-wf-formplugin"),3000);
                view.refresh();
            }
        } else {
            // With nothing selected, only the enable and disable keys get a tip; any other item
            // key is ignored silently.
            if (BTN_ENABLE.equals(key) || BTN_DISABLE.equals(key)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002",
                                "BpmBillRelationTypeListPlugin_1", "bos-wf-formplugin"),3000);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        // The event source is the operation object, and only StatusConvert operations are
        // inspected here.
        Object key = evt.getSource();
        if (key instanceof StatusConvert) {
            StatusConvert sc = (StatusConvert) key;
            // enable/disable are handled in itemClick, so the standard operation is cancelled
            if (BTN_ENABLE.equals(sc.getOperateKey()) || BTN_DISABLE.equals(sc.getOperateKey())) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * Converts the selected rows into a list of their primary keys.
     */
    public static List<Object> collectionToList(ListSelectedRowCollection key) {
        List<Object> list = new ArrayList<>();
        Iterator<ListSelectedRow> iterator = key.iterator();
        while (iterator.hasNext()) {
            ListSelectedRow next = iterator.next();
            // Each primary key is cast to Long, so a selection whose keys are of another type
            // throws ClassCastException. Null keys are added as null.
            Long id = (Long) next.getPrimaryKeyValue();
            list.add(id);
        }
        return list;
    }
}
