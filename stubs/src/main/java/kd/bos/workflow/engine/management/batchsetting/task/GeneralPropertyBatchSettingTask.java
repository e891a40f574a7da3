// Stand-in for the workflow engine: the background task that sets general properties on processes. Each
// id is a store row of wf_processinfo; each property's value goes into its map "generalproperties" under
// "<group>.<property>". An id without a row fails the batch. The task feeds back {success, errormsg} and
// frees the batch-setting mutex lock.
package kd.bos.workflow.engine.management.batchsetting.task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;

public class GeneralPropertyBatchSettingTask extends AbstractTask {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext context, Map<String, Object> params) {
        List<Object> missing = new ArrayList<>();
        try {
            List<BatchSettingProperty> properties = JSON.parseArray((String) params.get("properties"), BatchSettingProperty.class);
            List<Object> ids = (List<Object>) params.get("ids");
            for (int i = 0; i < ids.size(); i++) {
                Long id = ((Number) ids.get(i)).longValue();
                DynamicObject process = Store.find("wf_processinfo", id);
                if (process == null) {
                    missing.add(id);
                    continue;
                }
                Map<String, Object> values = process.get("generalproperties") instanceof Map
                        ? (Map<String, Object>) process.get("generalproperties") : new LinkedHashMap<>();
                for (BatchSettingProperty property : properties) {
                    values.put(property.getGroup() + "." + property.getProperty(), property.isValue());
                }
                process.set("generalproperties", values);
                Store.save("wf_processinfo", process);
                Store.log("setGeneralProperties", id, new LinkedHashMap<>(values));
                feedbackProgress((i + 1) * 100 / ids.size(), String.valueOf(id), null);
            }
        } finally {
            BatchSettingUtil.releaseBatchSettingMutexLock("batch_setting_properties");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", missing.isEmpty());
        result.put("errormsg", missing.isEmpty() ? null : String.format("流程%s不存在", missing));
        feedbackCustomdata(result);
    }
}
