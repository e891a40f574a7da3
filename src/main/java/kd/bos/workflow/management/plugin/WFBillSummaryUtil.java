/*
 * Static helpers for workflow bill-summary configuration. checkBillSummary checks each summary
 * against the live form metadata and gathers every missing bill or missing field key into one
 * localized message; it looks fields up through the key map that getItems builds. The other
 * helpers read related keys out of field metadata, open a modal preview of a summary template,
 * detect editable mobile-config rows, collect attachment ids, and copy an item-class field's
 * parent type value into a form model. The methods keep no shared state and work only from their
 * arguments and platform services.
 */
package kd.bos.workflow.management.plugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.ItemClassField;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.bos.workflow.design.util.BillSummaryUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * 业务流程配置摘要校验工具类
 */
public class WFBillSummaryUtil {

    /**
     * Returns an empty string when the collection is empty or every summary passes. Each problem
     * appends its own message ending in a semicolon, so faults from several bills and fields pile
     * up in one string. A bill that no longer exists is reported once, and its field rows are not
     * checked.
     */
    public static String checkBillSummary(Collection<DynamicObject> billSummarys) {
        StringBuilder result = new StringBuilder();
        // One reader is reused for every summary in the loop.
        MetadataReader reader = new MetadataReader();
        for (DynamicObject billSummary : billSummarys) {
            String scene = billSummary.getString("scene");
            //关联单据卡片不校验
            if (BillSummaryUtil.isBillRelationCardSummary(scene) || BillSummaryUtil.isBillRelationStackedCardSummary(scene)) {
                continue;
            }
            DynamicObject billObject = billSummary.getDynamicObject("billtype");
            String billName = billObject.getLocaleString("name").getLocaleValue();
            String billType = billObject.getString("number");
            //1.检验单据是否已被删除
            QFilter qFilter = new QFilter("number", "in", billType);
            QFilter[] qFilters = new QFilter[1];
            qFilters[0] = qFilter;
            boolean exists = QueryServiceHelper.exists("bos_formmeta", qFilters);
            if (!exists) {
                result.append(ResManager.loadKDString("单据 ", "WFBillSummaryUtil_1", "bos-wf-formplugin", new Object[0])).append(billName).append(ResManager.loadKDString(" 不存在;", "WFBillSummaryUtil_2", "bos-wf-formplugin", new Object[0]));
                continue;
            }
            //2.检查单据字段是否有被删除
            String entityId = reader.loadIdByNumber(billType, MetaCategory.Entity);
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            // Each config row's fieldkey is looked up in this map. For example, rows "amount" and
            // "oldkey" against metadata that only has amount produce exactly one "field oldkey
            // does not exist" message for that bill.
            Map<String, EntityItem<?>> mapItems = getItems(entityMetadata);
            DynamicObjectCollection cfgEntries = billSummary.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < cfgEntries.size(); i++) {
                DynamicObject object = cfgEntries.get(i);
                String fieldkey = object.getString("fieldkey");
                if (mapItems.get(fieldkey) == null) {
                    result.append(ResManager.loadKDString("单据 ", "WFBillSummaryUtil_1", "bos-wf-formplugin", new Object[0])).append(billName).append(ResManager.loadKDString(" 里的字段 ", "WFBillSummaryUtil_3", "bos-wf-formplugin", new Object[0])).append(fieldkey).append(ResManager.loadKDString(" 不存在;", "WFBillSummaryUtil_2", "bos-wf-formplugin", new Object[0]));
                }
            }
        }
        return result.toString();
    }

    public static Map<String, EntityItem<?>> getItems(EntityMetadata entityMetadata) {
        List<EntityItem<?>> items = entityMetadata.getItems();
        // The map is presized to the item count. If two items share a key, the later item replaces
        // the earlier one.
        Map<String, EntityItem<?>> mapItems = new HashMap<>(items.size());
        for (EntityItem<?> item : items) {
            mapItems.put(item.getKey(), item);
        }
        return mapItems;
    }

    /**
     * For a date-range or time-range field, returns the keys of its start and end subfields. Any
     * other field type yields a pair holding two nulls, never a null pair.
     */
    public static Pair<String, String> getStartAndEndKey(EntityItem<?> entity) {
        String startKey = null;
        String endKey = null;
        if (entity instanceof DateRangeField) {
            startKey = ((DateRangeField) entity).getStartDateFieldKey();
            endKey = ((DateRangeField) entity).getEndDateFieldKey();
        } else if (entity instanceof TimeRangeField) {
            startKey = ((TimeRangeField) entity).getStartDateFieldKey();
            endKey = ((TimeRangeField) entity).getEndDateFieldKey();
        }

        return new Pair<>(startKey, endKey);
    }

    /**
     * Looks up the template's form metadata by number. When no form matches, inheritPath stays
     * null and nothing opens. The paths are matched by substring and the first branch wins, so a
     * path containing both ancestor ids opens the 960x560 modal.
     */
    public static void previewBizFlowBillSummary(DynamicObject dynamicObject, IFormView iFormView) {
        String billSummaryTplNumber = dynamicObject.getString("summarytplnum");
        DynamicObject billSummaryInfo = BusinessDataServiceHelper.loadSingle("bos_formmeta", "id,inheritpath", new QFilter[]{new QFilter("number", "=", billSummaryTplNumber)});
        String inheritPath = billSummaryInfo == null ? null : billSummaryInfo.getString("inheritpath");
        if (inheritPath != null && inheritPath.contains("0DAJMH01ONG/")) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(billSummaryTplNumber);
            OpenStyle style = new OpenStyle();
            StyleCss cssStyle = new StyleCss();
            cssStyle.setHeight("560");
            cssStyle.setWidth("960");
            style.setInlineStyleCss(cssStyle);
            style.setShowType(ShowType.Modal);
            formShowParameter.setOpenStyle(style);
            iFormView.showForm(formShowParameter);
        } else if (inheritPath != null && inheritPath.contains("0CI/=D/PV8F0")) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(billSummaryTplNumber);
            OpenStyle style = new OpenStyle();
            StyleCss cssStyle = new StyleCss();
            cssStyle.setHeight("200");
            cssStyle.setWidth("320");
            style.setInlineStyleCss(cssStyle);
            style.setShowType(ShowType.Modal);
            formShowParameter.setOpenStyle(style);
            iFormView.showForm(formShowParameter);
        }
    }

    /**
     * Returns true as soon as any config row is flagged editable. A null or empty entry collection
     * gives false.
     */
    public static boolean editable(DynamicObject mobileConfig) {
        DynamicObjectCollection configfields = (DynamicObjectCollection) mobileConfig.get("entryentity");
        if (configfields != null && !configfields.isEmpty()) {
            for (int i = 0; i < configfields.size(); i++) {
                DynamicObject configField = configfields.get(i);
                if (configField.getBoolean("editable")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies each attachment row's "fbasedataid_id" value into an array, keeping the row order.
     * Null or empty input returns a new empty array rather than null.
     */
    public static Object[] getAttachementValue(DynamicObjectCollection attachments) {
        if (attachments != null && !attachments.isEmpty()) {
            int size = attachments.size();
            Object[] attIds = new Object[size];
            for (int k = 0; k < size; ++k) {
                DynamicObject attachement = attachments.get(k);
                attIds[k] = attachement.get("fbasedataid_id");
            }

            return attIds;
        } else {
            return new Object[0];
        }
    }

    /**
     * Returns the id of the companion field the given field depends on: the referenced base field,
     * the currency, the type field, the radio group, or the unit. Any other field type returns
     * null.
     */
    public static String getRefPropFieldId(EntityItem<?> entryItemField) {
        //根据不同类型的字段，找到附属字段ID
        String refPropFieldId = null;
        if (entryItemField instanceof BasedataPropField) {
            refPropFieldId = ((BasedataPropField) entryItemField).getRefBaseFieldId();
        } else if (entryItemField instanceof AmountField) {
            refPropFieldId = ((AmountField) entryItemField).getCurrencyFieldId();
        } else if (entryItemField instanceof ItemClassField) {
            refPropFieldId = ((ItemClassField) entryItemField).getTypeFieldId();
        } else if (entryItemField instanceof RadioField) {
            // 单选字段取其所属分组
            refPropFieldId = ((RadioField) entryItemField).getGroup();
        } else if (entryItemField instanceof QtyField) {
            refPropFieldId = ((QtyField) entryItemField).getUnitFieldId();
        }
        return refPropFieldId;
    }

    /**
     * Acts only on ItemClassField. It copies the parent type value held by dynamicObject into the
     * model under the parent type key. That key comes from the argument or, if the argument is
     * empty, from the model's property for fieldKey.
     */
    public static void setRefParentPropFieldValue(String fieldType, String fieldKey, String refParentPropFieldKey, DynamicObject dynamicObject,
                                                  IDataModel model, Log log, Integer index) {
        //附属字段为null，就不处理，提前返回
        if (null == dynamicObject) {
            return;
        }
        //只处理层次分类字段，其他的直接返回
        if (!"ItemClassField".equals(fieldType)) {
            return;
        }
        //如果直接带过来的父类型字段值为空，找一下模型中是否定义了
        if (WfUtils.isEmpty(refParentPropFieldKey)) {
            // If the property is missing or is not an ItemClassProp, the exception is logged at
            // info level and the key stays empty, so the next check returns without setting
            // anything.
            try {
                refParentPropFieldKey = ((ItemClassProp) model.getDataEntityType().getProperty(fieldKey)).getTypePropName();
            } catch (Exception e) {
                log.info("setRefParentPropFieldValue error:" + WfUtils.getExceptionStacktrace(e));
            }
        }
        //主字段中没有父类型字段，也提前返回
        if (WfUtils.isEmpty(refParentPropFieldKey)) {
            return;
        }
        //附属对象中不存在父类型字段时不设置值
        if (!dynamicObject.getDataEntityType().getProperties().containsKey(refParentPropFieldKey)) {
            return;
        }
        // A non-null index writes the value to that entry row. Otherwise the value is written
        // through the row-less setValue form.
        if (null != index) {
            model.setValue(refParentPropFieldKey, dynamicObject.get(refParentPropFieldKey), index);
        } else {
            model.setValue(refParentPropFieldKey, dynamicObject.get(refParentPropFieldKey));
        }
    }

}
