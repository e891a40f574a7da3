/*
 * Checks the message center's navigation bar from two run files executed once when the class
 * loads: wfnavigation for the usual flow and wfnavigation-check for the guarded one. Tests read
 * the view's client actions by index, the clicks passed to listeners, and the operation log.
 */
package kd.bos.workflow.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The message center's navigation bar.
 */
public class WFNavigationBarTest {

    /**
     * Static initialisers run both files at class load, and every test reads these shared results.
     */
    private static final JSONObject RUN = Runs.run("wfnavigation");
    private static final JSONObject CHECK = Runs.run("wfnavigation-check");

    private static JSONObject action(JSONObject out, int index) {
        return out.getJSONObject("view").getJSONArray("clientActions").getJSONObject(index);
    }

    @Test
    public void setDataShowsTheGivenItems() {
        JSONObject show = action(RUN, 0);
        assertEquals("SHOW_WFNAVIGATION", show.getString("action"));
        // setData sends the items, selected tab, expanded item and control key, compared as exact
        // JSON, key order included.
        assertEquals("{\"expandItem\":\"11\",\"wfNavigationItems\":{\"task\":[{\"name\":\"待办\",\"id\":\"11\"}],\"message\":[]},\"selectedTab\":\"task\",\"key\":\"wfnavigationbarap\"}",
                show.getJSONObject("args").toJSONString());
    }

    @Test
    public void refreshRebuildsTheMessageCenterNavigationOnly() {
        // refresh first sends refreshWfNavigation, then a rebuilt item set as the third action.
        assertEquals("refreshWfNavigation", action(RUN, 1).getString("action"));
        JSONObject args = action(RUN, 2).getJSONObject("args");
        JSONArray task = args.getJSONObject("wfNavigationItems").getJSONArray("task");
        StringBuilder names = new StringBuilder();
        for (Object node : task) {
            names.append(((JSONObject) node).getString("name")).append(' ');
        }
        // The task tab lists five items, and the fifth has its own child.
        assertEquals("待办 已办 转交 委托 我的报销 ", names.toString());
        assertEquals("差旅", task.getJSONObject(4).getJSONArray("children").getJSONObject(0).getString("name"));
        assertEquals("未读消息", args.getJSONObject("wfNavigationItems").getJSONArray("message").getJSONObject(0).getString("name"));
        assertEquals("task", args.getString("selectedTab"));
        // The rebuild expands nothing and leaves no refreshData in the page cache.
        assertNull(args.get("expandItem"));
        assertNull(RUN.getJSONObject("view").getJSONObject("pageCache").get("refreshData"));

        // In the check run, setData sends empty items.
        assertEquals("{\"wfNavigationItems\":{},\"key\":\"wfnavigationbarap\"}", action(CHECK, 0).getJSONObject("args").toJSONString());
    }

    @Test
    public void clicksReachListenersAndFolderDeletionIsLogged() {
        // Deleting a custom folder writes one op log that includes the folder name.
        assertEquals("[{\"call\":\"addOpLog\",\"args\":[null,\"\",\"delete\",\"删除\",\"删除文件夹，名称为：我的报销\"]}]", RUN.getJSONArray("log").toJSONString());
        JSONArray clicks = RUN.getJSONObject("view").getJSONArray("itemClicks");
        // Four click events reach listeners: the second carries deleteCustomFolder and the fourth
        // no operation key.
        assertEquals(4, clicks.size());
        assertEquals("itemClick", clicks.getJSONObject(1).getString("event"));
        assertEquals("deleteCustomFolder", clicks.getJSONObject(1).getString("operationKey"));
        assertNull(clicks.getJSONObject(3).get("operationKey"));

        // The check run logs once and records only a beforeItemClick, with no itemClick after it.
        assertEquals(1, CHECK.getJSONArray("log").size());
        assertEquals(1, CHECK.getJSONObject("view").getJSONArray("itemClicks").size());
        assertEquals("beforeItemClick", CHECK.getJSONObject("view").getJSONArray("itemClicks").getJSONObject(0).getString("event"));
    }
}
