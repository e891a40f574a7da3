package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;

/**
 * Checks the fields that the approval node makes required on the bill before the approval is
 * submitted. The map holds one entry per required field: the key is a head field, or
 * "entry.field" for a field of every row of an entry, and the value is the name shown to the user.
 */
public class RequiredValidator {

    private final String entityNumber;
    private final DynamicObject dataEntity;
    private final Map<String, String> mustInputFieldInfoMap;

    public RequiredValidator(String entityNumber, DynamicObject dataEntity, Map<String, String> mustInputFieldInfoMap) {
        this.entityNumber = entityNumber;
        this.dataEntity = dataEntity;
        this.mustInputFieldInfoMap = mustInputFieldInfoMap;
    }

    /**
     * Null when every required field is filled; otherwise a failed result with one error per empty
     * field (per row for entry fields).
     */
    public OperationResult validate() {
        OperationResult result = new OperationResult();
        for (Map.Entry<String, String> field : mustInputFieldInfoMap.entrySet()) {
            String key = field.getKey();
            String name = field.getValue() == null ? key : field.getValue();
            int dot = key.indexOf('.');
            if (dot < 0) {
                if (isEmptyValue(dataEntity.get(key))) {
                    addError(result, String.format(ResManager.loadKDString("请填写“%s”。", "RequiredValidator_1",
                            "bos-wf-formplugin", new Object[0]), name));
                }
                continue;
            }
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(key.substring(0, dot));
            String fieldKey = key.substring(dot + 1);
            for (int i = 0; i < rows.size(); i++) {
                if (isEmptyValue(rows.get(i).get(fieldKey))) {
                    addError(result, String.format(ResManager.loadKDString("第%1$s行：请填写“%2$s”。", "RequiredValidator_2",
                            "bos-wf-formplugin", new Object[0]), i + 1, name));
                }
            }
        }
        if (result.getAllErrorOrValidateInfo().isEmpty()) {
            return null;
        }
        result.setSuccess(false);
        result.setMessage(String.format(ResManager.loadKDString("单据%s有必录项未填写。", "RequiredValidator_3",
                "bos-wf-formplugin", new Object[0]), entityNumber));
        return result;
    }

    private static void addError(OperationResult result, String message) {
        result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(message, ErrorLevel.Error));
    }

    /**
     * Null, blank text, a text blank in the current language and an empty collection count as empty.
     */
    private static boolean isEmptyValue(Object value) {
        if (value instanceof ILocaleString) {
            String text = ((ILocaleString) value).getLocaleValue();
            return text == null || text.trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return value == null || value.toString().trim().isEmpty();
    }
}
