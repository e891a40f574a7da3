/*
 * Checks that the condition-rule help page fills three HTML sections, adding showcase links only
 * for Chinese and only with the expected page param.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The condition-rule help page.
 */
public class ConditionRuleTipsPluginTest {

    private static int links(JSONObject html) {
        String all = html.getString("generalrule_html") + html.getString("scene_html") + html.getString("operator_html");
        // A limit of -1 keeps trailing empty pieces, so a link at the very end still counts. For
        // example, "aXbX" split on X gives three pieces, which means two links.
        return all.split("formId=wf_ruletips_showcase", -1).length - 1;
    }

    @Test
    public void theThreeSectionsGetExampleLinksOnlyInChineseAndOnlyWithTheRightParam() {
        JSONObject html = Runs.run("conditionrule-tips").getJSONObject("view").getJSONObject("html");
        assertEquals(9, links(html));
        assertTrue(html.getString("generalrule_html").contains("imageType=1&accountId=1388'target='_blank'>查看示例</a>"));
        assertTrue(html.getString("operator_html").endsWith("</p></body>"));

        JSONObject english = Runs.load("conditionrule-tips");
        // Under en_US no links appear, yet the sections still hold text.
        english.put("lang", "en_US");
        html = Runs.run(english).getJSONObject("view").getJSONObject("html");
        assertEquals(0, links(html));
        assertFalse(html.getString("scene_html").isEmpty());

        // The run with the wrong param leaves the view with no html at all.
        assertNull(Runs.run("conditionrule-tips-wrongparam").getJSONObject("view").get("html"));
    }
}
