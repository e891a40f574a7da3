/*
 * Checks the portal service that hides workflow menus outside zh_CN sessions, using four results
 * from the portal-hide-menus run file. Each result maps app ids to the menus hidden for that app.
 * An empty object means nothing is hidden. A zh_CN session, or the multi-language log flag in
 * config, makes all four results empty.
 */
package kd.bos.workflow.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The portal hides workflow menus in sessions that are not zh_CN.
 */
public class WorkFLowPortalHideMenuServiceTest {

    @Test
    public void firstKnownAppGetsItsMenusHidden() {
        JSONArray results = Runs.run("portal-hide-menus").getJSONArray("results");
        // The first result names a single app with three hidden menus.
        assertEquals(1, results.getJSONObject(0).size());
        assertEquals(3, results.getJSONObject(0).getJSONArray("194JD185SVFC").size());
        // The second result hides eight menus of a different app.
        assertEquals(8, results.getJSONObject(1).getJSONArray("a479ec06000000ac").size());
        // The third and fourth results hide nothing.
        assertEquals("{}", results.getJSONObject(2).toJSONString());
        assertEquals("{}", results.getJSONObject(3).toJSONString());
    }

    @Test
    public void chineseSessionOrMultiLanguageLogHidesNothing() {
        JSONObject chinese = Runs.load("portal-hide-menus");
        chinese.put("lang", "zh_CN");
        assertEquals("[{},{},{},{}]", Runs.run(chinese).getJSONArray("results").toJSONString());

        JSONObject multiLang = Runs.load("portal-hide-menus");
        // The single-quoted text parses because fastjson accepts single quotes. The key is the
        // dotted config name, not a nested path.
        multiLang.put("config", JSONObject.parseObject("{'workflow.config.enableShowMutiLangLog':true}"));
        assertEquals("[{},{},{},{}]", Runs.run(multiLang).getJSONArray("results").toJSONString());
    }
}
