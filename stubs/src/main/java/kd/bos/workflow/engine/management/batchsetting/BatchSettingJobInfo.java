// Stand-in for the workflow engine: a batch-setting job as a form hands it over (name, caption, task
// class, click class, params); BatchSettingUtil turns it into a scheduler job.
package kd.bos.workflow.engine.management.batchsetting;

import java.util.HashMap;
import java.util.Map;

public class BatchSettingJobInfo {
    private String name;
    private String caption;
    private String taskClassname;
    private String clickClassName;
    private final Map<String, Object> params = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void putParam(String key, Object value) {
        params.put(key, value);
    }
}
