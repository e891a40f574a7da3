/*
 * Configures a correlation between a source bill and a target bill: one field on each side plus a
 * filter condition on the target entity. afterCreateNewData reads both entity numbers from the
 * custom params, fills the two field combos from entity metadata and restores any earlier choice
 * passed as JSON. A restored filter condition waits in the page cache until afterBindData applies
 * it, after beforeBindData has narrowed the filter grid's field list. The OK click checks that
 * both fields are chosen, returns a map of entities, fields and the serialized filter to the
 * parent, and closes the form.
 */
package kd.bos.workflow.bpm.basedata.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

public class BpmCorrelationTypePlugin extends AbstractWorkflowPlugin {

    public static final String SRCENTITY = "srcentity";
    public static final String TARGETENTITY = "targetentity";
    public static final String FILTERGRIDAP = "filtergridap";
    public static final String SRCFIELD = "srcfield";
    public static final String TARGETFIELD = "targetfield";
    public static final String BTNOK = "btnok";
    /**
     * Caption shape used for every combo item, display text then key in brackets, e.g. a field
     * shown as Amount with key amount becomes "Amount(amount)".
     */
    private static final String TEXT_TPL = "%s(%s)";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // OK is the only control given a click listener, so click reacts to nothing else.
        addClickListeners(BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object srcEntity = params.get("srcbill");
        Object targetEntity = params.get("targetbill");
        // Both entity numbers are required; without them a tip shows for 3000 ms and the combos
        // and filter grid stay unfilled.
        if (srcEntity == null || targetEntity == null) {
            this.getView().showTipNotification(ResManager.loadKDString("参数错误，缺少源单和目标单。", "BpmCorrelationTypePlugin_1", "bos-wf-formplugin", new Object[0]), 3000);
            return;
        }
        FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
        // The filter grid is bound to the target entity, so the filter condition is written
        // against target bill fields.
        filterGrid.setEntityNumber((String)targetEntity);
        this.getModel().setValue("srcentity", srcEntity);

        this.getModel().setValue("targetentity", targetEntity);
        // Runs before the saved values are restored, so the default "id" it writes into srcfield
        // is then replaced by the saved choice.
        this.chanageCustomRelationCfg((String)srcEntity, (String)targetEntity);
        String value = (String)params.get("value");
        if (WfUtils.isNotEmpty(value)) {
            // Expects the same keys that click puts into its result map: filtergridap, srcfield
            // and targetfield.
            Map<String, Object> data = (Map)SerializationUtils.fromJsonString(value, Map.class);
            String filterGridJson = (String)data.get("filtergridap");
            if (WfUtils.isNotEmpty(filterGridJson)) {
                // The condition is not applied to the grid here; afterBindData reads it from the
                // page cache, applies it and removes it.
                this.getPageCache().put("filtergridap", filterGridJson);
            }
            // A missing key sets the field to null, which also replaces the "id" default.
            this.getModel().setValue("srcfield", data.get("srcfield"));
            this.getModel().setValue("targetfield", data.get("targetfield"));
        }
    }

    /**
     * Builds both combos from metadata. The source list starts with "id", then the bill number
     * field when the source is a bill with one, then the other plain single-line text fields. The
     * target list takes text, big-integer and primary-key fields, prefixed by their entry name
     * when they sit in an entry, plus basedata fields keyed by their own name.
     */
    private void chanageCustomRelationCfg(String srcEntity, String targetEntity) {
        List<ComboItem> items = new ArrayList(20);
        String primaryKeyText = String.format("%s(%s)", ResManager.loadKDString("业务主键", "BpmCorrelationTypePlugin_3", "bos-wf-formplugin", new Object[0]), "id");
        ComboItem pkItem = new ComboItem(new LocaleString(primaryKeyText), "id");
        ComboItem billNoItem = null;
        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(srcEntity);
        String billNo = null;
        // With a bill number field named billno the list begins "id", "billno", and billno is
        // skipped later so it is not listed twice.
        if (srcEntityType instanceof BillEntityType) {
            billNo = ((BillEntityType)srcEntityType).getBillNo();
            if (WfUtils.isNotEmpty(billNo)) {
                String billNoText = String.format("%s(%s)", ResManager.loadKDString("单据编码", "BpmCorrelationTypePlugin_4", "bos-wf-formplugin", new Object[0]), billNo);
                billNoItem = new ComboItem(new LocaleString(billNoText), billNo);
                items.add(pkItem);
                items.add(billNoItem);
            } else {
                items.add(pkItem);
            }
        } else {
            items.add(pkItem);
        }

        // Source candidates come from getFields, while the target list below uses getAllFields.
        Collection<IDataEntityProperty> props = srcEntityType.getFields().values();
        Iterator<IDataEntityProperty> propIterator = props.iterator();

        while(propIterator.hasNext()) {
            IDataEntityProperty prop = propIterator.next();
            if (billNo == null || !billNo.equals(prop.getName())) {
                // Text-area and multilingual text properties are dropped even when they pass the
                // TextProp test, leaving only plain text fields.
                if (prop instanceof TextProp && !(prop instanceof TextAreaProp) && !(prop instanceof MuliLangTextProp)) {
                    String text = String.format("%s(%s)", prop.getDisplayName(), prop.getName());
                    ComboItem item = new ComboItem(new LocaleString(text), prop.getName());
                    items.add(item);
                }
            }
        }

        ComboEdit comb = (ComboEdit)this.getControl("srcfield");
        comb.setComboItems(items);
        // The source combo is reset to "id" each time the lists are rebuilt.
        this.getModel().setValue("srcfield", "id");
        comb.getView().updateView();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(targetEntity);
        Collection<IDataEntityProperty> values = entityType.getAllFields().values();
        List<ComboItem> downItems = new ArrayList(20);

        for (IDataEntityProperty prop : values) {
            // This branch takes any property that is neither big-integer, primary key nor plain
            // text, and only basedata properties among them are added; the else branch handles
            // big-integer, primary-key and plain text fields.
            if (!(prop instanceof BigIntProp) && !(prop instanceof PKFieldProp) && (!(prop instanceof TextProp) || prop instanceof TextAreaProp || prop instanceof MuliLangTextProp)) {
                if (prop instanceof BasedataProp) {
                    BasedataProp bp = (BasedataProp)prop;
                    // The caption wraps the display name in a localized template, and the value is
                    // the bare field name with no entry prefix, unlike the else branch.
                    String text = String.format("%s(%s)", String.format(ResManager.loadKDString("%s主键", "BpmCorrelationTypePlugin_5", "bos-wf-formplugin", new Object[0]), bp.getDisplayName()), bp.getName());
                    downItems.add(new ComboItem(new LocaleString(text), bp.getName()));
                }
            } else {
                Object parent = prop.getParent();
                StringBuilder perfix = new StringBuilder();
                // An entry field keeps its entry as a prefix in the value only, e.g. field matno
                // in entry entryentity gives value "entryentity.matno" and caption "...(matno)".
                if (parent instanceof EntryType) {
                    EntryType et = (EntryType)parent;
                    perfix.append(et.getName()).append('.');
                } else if (parent instanceof SubEntryType) {
                    continue;
                }

                perfix.append(prop.getName());
                String text = String.format("%s(%s)", prop.getDisplayName(), prop.getName());
                ComboItem tmp = new ComboItem(new LocaleString(text), perfix.toString());
                downItems.add(tmp);
            }
        }

        ComboEdit combEditDown = (ComboEdit)this.getControl("targetfield");
        combEditDown.setComboItems(downItems);
        combEditDown.getView().updateView();
    }

    @Override
    public void beforeBindData(EventObject e) {
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergridap");
        if (WfUtils.isNotEmpty(filterGrid.getEntityNumber())) {
            // The target entity number is set in afterCreateNewData, so the field restriction only
            // happens when both params were present.
            Map<String, IDataEntityProperty> afterfilterFields = TaskExtendFieldUtil.filterTaskBusinessField(filterGrid.getEntityNumber());
            filterGrid.setFilterFieldKeys(new ArrayList(afterfilterFields.keySet()));
        }
        // The field keys are set before the base class binds data.
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        String filterGridJson = (String)this.getPageCache().get("filtergridap");
        if (WfUtils.isNotEmpty(filterGridJson)) {
            FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
            // Removing the entry after applying it keeps a later bind from applying the restored
            // condition again.
            filterGrid.SetValue((FilterCondition)SerializationUtils.fromJsonString(filterGridJson, FilterCondition.class));
            this.getPageCache().remove("filtergridap");
        }

    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        if ("btnok".equals(key)) {
            Object srcField = this.getModel().getValue("srcfield");
            Object targetField = this.getModel().getValue("targetfield");
            // Both fields must be chosen; the filter condition is optional and is serialized
            // whatever state the grid holds.
            if (srcField == null || targetField == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求选择“关联关系”。", "BpmCorrelationTypePlugin_2", "bos-wf-formplugin", new Object[0]), 3000);
                return;
            }

            Map<String, Object> ret = new HashMap(8);
            FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            // Entity numbers are read again from the show parameters rather than from the model
            // fields.
            ret.put("srcentity", this.getView().getFormShowParameter().getCustomParam("srcbill"));
            ret.put("targetentity", this.getView().getFormShowParameter().getCustomParam("targetbill"));
            ret.put("srcfield", srcField);
            ret.put("targetfield", targetField);
            // Stored as a JSON string under the same key that afterCreateNewData reads back from
            // the "value" param.
            ret.put("filtergridap", SerializationUtils.toJsonString(filterCondition));
            this.getView().returnDataToParent(ret);
            this.getView().close();
        }

    }
}
