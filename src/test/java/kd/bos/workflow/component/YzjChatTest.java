/*
 * Checks the Yunzhijia chat control from one shared run of chat-page. The run happens once in
 * runChatPage, and every test reads the same result's page cache, client commands or changed rows,
 * so no test may modify run.
 */
package kd.bos.workflow.component;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The chat control (run chat-page).
 */
public class YzjChatTest {

    /**
     * Set once before any test and shared by all of them.
     */
    private static JSONObject run;

    @BeforeClass
    public static void runChatPage() {
        run = Runs.run("chat-page");
    }

    /** method and args of the n-th Yunzhijia call sent to the client. */
    private static String call(int index) {
        // Each client command wraps the real call as the first element of its args, an object with
        // method and args keys.
        JSONObject call = run.getJSONObject("view").getJSONArray("clientCommands").getJSONObject(index).getJSONArray("args").getJSONObject(0);
        // The call is formatted as "method json", so a whole call compares as one string.
        return call.getString("method") + " " + call.getJSONObject("args").toJSONString();
    }

    @Test
    public void parametersGoToThePageCache() {
        JSONObject cache = run.getJSONObject("view").getJSONObject("pageCache");
        assertEquals("5001 wf_approval approval false", cache.getString("billId") + " " + cache.getString("featureCode") + " "
                + cache.getString("scene") + " " + cache.getString("isPC"));
    }

    @Test
    public void openChatOnPcFindsUsersAndOnPhoneChatsOrShares() {
        // The unknown ozX gets no chat; the two group calls each open the group (1, 2).
        assertEquals(5, run.getJSONObject("view").getJSONArray("clientCommands").size());
        assertEquals("createAndChat {\"openId\":\"oz2\",\"chattype\":\"chat_pc\",\"userName\":\"李四\"}", call(0));
        assertEquals("chat {\"clickScene\":\"chat\",\"openId\":\"oz2\"}", call(3));
        assertEquals("share {\"title\":\"报销单BX-001\",\"selected\":[\"oz2\",\"oz3\"]}", call(4));
    }

    @Test
    public void groupChatIsMadeOnceByBusinessKeyAndRecorded() {
        JSONObject group = run.getJSONObject("changed").getJSONArray("yzj_group").getJSONObject(0);
        // businessKey is the bill id 5001 with a yzj suffix, and openIds puts oz1 after oz2 and
        // oz3.
        assertEquals("5001yzj oz2,oz3,oz1 报销审批", group.getString("businessKey") + " " + group.getString("openIds") + " " + group.getString("title"));
        JSONArray chats = run.getJSONObject("changed").getJSONArray("wf_yzjchat");
        // The run leaves one group row but two chat records, so a repeated group call reuses the
        // row while adding its own record.
        assertEquals(2, chats.size());
        JSONObject first = chats.getJSONObject(0);
        // Each record keeps oz1 apart as currenteropenid and lists only the other members in
        // openids.
        assertEquals(group.getString("id") + " 5001 approval wf_approval oz2,oz3 oz1", first.getString("groupid") + " " + first.getString("billid") + " "
                + first.getString("scene") + " " + first.getString("featurecode") + " " + first.getString("openids") + " " + first.getString("currenteropenid"));
    }
}
