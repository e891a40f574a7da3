/*
 * Loads JSON run files from the classpath folder runs, runs them through Launcher.run as JSON text
 * and reads notification texts back from the resulting view. Tests usually call load, edit the
 * returned object (events, selection, permissions, config), then pass it to run; run(String) does
 * both steps with the file unchanged.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Loads the run files of the tests (src/test/resources/runs) and runs them through the launcher.
 */
public final class Runs {

    /**
     * Only static helpers, so no instances.
     */
    private Runs() {
    }

    public static JSONObject load(String name) {
        // The resource path is "runs/<name>.json"; try-with-resources closes the stream after
        // reading.
        try (InputStream in = Runs.class.getClassLoader().getResourceAsStream("runs/" + name + ".json")) {
            return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Rewrapped unchecked so test methods need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject run(JSONObject runFile) {
        // The launcher takes the run file as text; its result is wrapped in a JSONObject for
        // path-style reads.
        return new JSONObject(Launcher.run(runFile.toJSONString()));
    }

    public static JSONObject run(String name) {
        return run(load(name));
    }

    /** The run file with its events replaced. */
    public static JSONObject withEvents(JSONObject runFile, String eventsJson) {
        // Mutates and returns the same object; any events already in the file are dropped.
        runFile.put("events", JSON.parseArray(eventsJson));
        return runFile;
    }

    /** The texts of the view's notifications of that kind. */
    public static String notes(JSONObject view, String kind) {
        StringBuilder texts = new StringBuilder();
        JSONArray notes = view.getJSONArray("notifications");
        // A view without notifications yields "". Matching texts are joined with no separator,
        // e.g. "启用成功。" and "禁用成功。" give "启用成功。禁用成功。".
        for (int i = 0; notes != null && i < notes.size(); i++) {
            if (kind.equals(notes.getJSONObject(i).getString("kind"))) {
                texts.append(notes.getJSONObject(i).getString("text"));
            }
        }
        return texts.toString();
    }
}
