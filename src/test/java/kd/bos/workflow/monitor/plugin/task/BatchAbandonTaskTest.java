/*
 * Checks the background batch force-terminate against the batch-abandon-task run file. It reads
 * the call log, the reported progress and the task's result data. A second run empties the
 * instance id list to check that nothing is called.
 */
package kd.bos.workflow.monitor.plugin.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The background batch force-terminate.
 */
public class BatchAbandonTaskTest {

    @Test
    public void terminatesTheTreeTopDownAndReportsTheFailures() {
        JSONObject result = Runs.run("batch-abandon-task");
        // The log records each engine call with its arguments, in call order.
        JSONArray log = result.getJSONArray("log");
        // The running root fails, so its sub-process is terminated on its own; both are tagged.
        assertEquals("forceAbortAll", log.getJSONObject(1).getJSONArray("args").getString(2));
        assertEquals(1900000000000000102L, log.getJSONObject(1).getJSONArray("args").getLongValue(0));
        // The call logged after the tagged one carries no third argument.
        assertNull(log.getJSONObject(2).getJSONArray("args").get(2));
        JSONObject task = result.getJSONArray("results").getJSONObject(0);
        // Progress is reported twice, first 50 and then 100.
        assertEquals("[50,100]", JSON.toJSONString(task.getJSONArray("progress").stream().map(p -> ((JSONObject) p).get("progress")).toArray()));
        // The task's data is itself a JSON string with the total count and the bills that could
        // not be terminated.
        JSONObject data = JSON.parseObject(task.getString("data"));
        assertEquals(3, data.getIntValue("total"));
        assertEquals("BX-01", data.getJSONArray("errorAbandonProcesses").getJSONObject(0).getString("billNo"));

        JSONObject empty = Runs.load("batch-abandon-task");
        // With no instance ids, the task makes no logged call and leaves its result data unset.
        empty.getJSONArray("events").getJSONObject(0).getJSONObject("params").put("proInstanceIds", new JSONArray());
        JSONObject nothing = Runs.run(empty);
        assertTrue(nothing.getJSONArray("log").isEmpty());
        assertNull(nothing.getJSONArray("results").getJSONObject(0).get("data"));
    }
}
