/*
 * Checks the parameter form of the bill-relation operation and the map it produces. Visibility of
 * the note follows the session language. A showParameter event fills the form fields, and the full
 * run file's events return the chosen values. A separate run file produces the parameter map,
 * whose third result holds the mode and permission strategy.
 */
package kd.bos.workflow.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The parameter form of the bill-relation operation and its parameter map.
 */
public class ViewBillRelationOpParameterPluginTest {

    @Test
    public void noteIsHiddenOutsideChinese() {
        // In the run file's default language the htmlap note is made invisible.
        JSONObject result = Runs.run(Runs.withEvents(Runs.load("billrelation-param"), "[]"));
        assertEquals(false, result.getJSONObject("view").getJSONObject("visible").get("htmlap"));
        JSONObject chinese = Runs.load("billrelation-param");
        chinese.put("lang", "zh_CN");
        // Under zh_CN no visibility is set at all, not even a true one.
        assertNull(Runs.run(chinese).getJSONObject("view").get("visible"));
    }

    @Test
    public void parameterIsShownAndReturned() {
        // The incoming parameter's permStrategy lands in the model field permstrategy, spelled in
        // lower case.
        JSONObject shown = Runs.run(Runs.withEvents(Runs.load("billrelation-param"),
                "[{\"type\":\"showParameter\",\"parameter\":{\"mode\":\"botpmode\",\"permStrategy\":\"org\"}}]"));
        assertEquals("botpmode", shown.getJSONObject("model").getString("mode"));
        assertEquals("org", shown.getJSONObject("model").getString("permstrategy"));
        // The full run returns the form's values under the parameter's own key names, with mode
        // mixmode after the file's events.
        JSONObject returned = Runs.run("billrelation-param").getJSONArray("results").getJSONObject(0);
        assertEquals("mixmode|org", returned.getString("mode") + "|" + returned.getString("permStrategy"));
    }

    @Test
    public void parameterMapHasModeAndPermStrategy() {
        // Only the third result is the parameter map.
        JSONObject map = Runs.run("billrelation-param-map").getJSONArray("results").getJSONObject(2);
        assertEquals("botpmode|org", map.getString("mode") + "|" + map.getString("permStrategy"));
    }
}
