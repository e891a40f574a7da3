package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import kd.bos.host.Runs;

/**
 * Runs a run file of the task pages with a patch (each key a path of the run file, set to its
 * value) and other events, and reads the result.
 */
public final class PageRuns {

    private PageRuns() {
    }

    public static JSONObject run(String name, String patch, String events) {
        JSONObject run = Runs.load(name);
        JSON.parseObject(patch).forEach((path, value) -> JSONPath.set(run, "$." + path, value));
        return Runs.run(events == null ? run : Runs.withEvents(run, events));
    }

    /** The values at the paths of the view ("/x": a path of the whole result), joined by spaces. */
    public static String at(JSONObject result, String... paths) {
        StringBuilder values = new StringBuilder();
        for (String path : paths) {
            Object value = JSONPath.eval(result, path.startsWith("/") ? "$." + path.substring(1) : "$.view." + path);
            values.append(values.length() == 0 ? "" : " ").append(value instanceof JSONObject ? JSON.toJSONString(value) : value);
        }
        return values.toString();
    }
}
