// Stand-in for the workflow engine: the background task that synchronises process definitions to the design
// centre. Each id of the param "processDefinition" is a wf_processdefinition row; its model in the design centre
// is the wf_model row of its key (created when missing) and takes the definition's name, type and id. An id
// without a row fails the batch. The task feeds back {success, errormsg}.
package kd.bos.workflow.engine.management.batchsetting.task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

public class SynchronizeToIDEBatchSettingTask extends AbstractTask {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext context, Map<String, Object> params) {
        List<Object> ids = (List<Object>) params.get("processDefinition");
        List<Object> missing = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            Long id = ((Number) ids.get(i)).longValue();
            DynamicObject definition = Store.find("wf_processdefinition", id);
            if (definition == null) {
                missing.add(id);
                continue;
            }
            DynamicObjectCollection models = Store.query("wf_model", new QFilter[] {new QFilter("key", "=", definition.get("key"))});
            DynamicObject model = models.isEmpty() ? new DynamicObject(new LinkedHashMap<>()) : models.get(0);
            model.set("key", definition.get("key"));
            model.set("name", definition.get("name"));
            model.set("type", definition.get("type"));
            model.set("processdefinitionid", id);
            Store.save("wf_model", model);
            Store.log("synchronizeToIDE", id);
            feedbackProgress((i + 1) * 100 / ids.size(), String.valueOf(id), null);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", missing.isEmpty());
        result.put("errormsg", missing.isEmpty() ? null : String.format("流程定义%s不存在。", missing));
        feedbackCustomdata(result);
    }
}
