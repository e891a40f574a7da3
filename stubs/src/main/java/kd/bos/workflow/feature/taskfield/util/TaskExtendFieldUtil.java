// Stand-in for the workflow engine: the business fields of a bill that a task may carry as its own fields: the
// head fields of the entity's metadata, less its primary key and large texts.
package kd.bos.workflow.feature.taskfield.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextAreaProp;

public class TaskExtendFieldUtil {
    public static Map<String, IDataEntityProperty> filterTaskBusinessField(String entityNumber) {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty field : EntityMetadataCache.getDataEntityType(entityNumber).getFields().values()) {
            if (!(field instanceof PKFieldProp) && !(field instanceof TextAreaProp)) {
                fields.put(field.getName(), field);
            }
        }
        return fields;
    }
}
