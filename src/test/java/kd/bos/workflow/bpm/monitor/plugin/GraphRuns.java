package kd.bos.workflow.bpm.monitor.plugin;

import java.util.Arrays;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The run file bpm-graph (the bill-relation graph page and the card pages it opens) with some of its events.
 */
final class GraphRuns {

    private GraphRuns() {
    }

    /** The run file with the events at these positions. */
    static JSONObject pick(int... events) {
        JSONObject file = Runs.load("bpm-graph");
        JSONArray picked = new JSONArray();
        Arrays.stream(events).forEach(i -> picked.add(file.getJSONArray("events").get(i)));
        file.put("events", picked);
        return file;
    }

    /** The params (the last argument) of the run file's event. */
    static JSONObject args(JSONObject run, int event) {
        JSONArray args = run.getJSONArray("events").getJSONObject(event).getJSONArray("args");
        return args.getJSONObject(args.size() - 1);
    }

    static JSONObject view(JSONObject run) {
        return Runs.run(run).getJSONObject("view");
    }

    /** The data of the designer's n-th open. */
    static JSONObject opened(JSONObject view, int n) {
        JSONArray opens = new JSONArray();
        view.getJSONArray("controlMethods").stream().map(c -> (JSONObject) c).filter(c -> "open".equals(c.getString("method"))).forEach(opens::add);
        return opens.getJSONObject(n).getJSONArray("args").getJSONObject(2);
    }

    /** The nodes of the n-th graph drawn from JSON: "id type entity key" each. */
    static String nodes(JSONObject view, int n) {
        StringBuilder nodes = new StringBuilder();
        for (Object cell : JSON.parseObject(opened(view, n).getString("graph_json")).getJSONObject("root").getJSONArray("children")) {
            JSONObject c = (JSONObject) cell;
            nodes.append(c.getString("id")).append(' ').append(c.getString("type")).append(' ')
                    .append(c.containsKey("source") ? c.getString("source") + ">" + c.getString("target") : c.getString("entityNumber") + " " + c.getString("businessKey"))
                    .append(c.getBooleanValue("selected") ? " selected" : "").append(", ");
        }
        return nodes.toString();
    }

    /** The controls built at run time, in order: a container as "key[items]", another control by its text (else its key). */
    static String controls(Object items) {
        StringBuilder text = new StringBuilder();
        for (Object item : (JSONArray) items) {
            JSONObject control = (JSONObject) item;
            text.append(control.containsKey("items") ? control.getString("key") + "[" + controls(control.get("items")) + "] "
                    : (control.containsKey("name") ? control.getString("name") : control.getString("key")) + " ");
        }
        return text.toString().trim();
    }
}
