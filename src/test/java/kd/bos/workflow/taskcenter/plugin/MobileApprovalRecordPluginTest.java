/*
 * Runs the mobile-records run file once and reads what the page passes to its client action. It
 * checks the page flags, the approval records grouped by node with their order and signature
 * links, and the feature code and scene left in the page cache.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * All approval records of a bill on the mobile page wf_mobilapprovalrecord.
 */
public class MobileApprovalRecordPluginTest {

    @Test
    public void showsTheRecordsOfAllInstancesNewestFirst() {
        JSONObject view = Runs.run("mobile-records").getJSONObject("view");
        JSONObject shown = view.getJSONArray("clientActions").getJSONObject(0).getJSONObject("args");
        // The flags are read back with getString, so the booleans compare as the text false and
        // true.
        assertEquals("false billpage true", shown.getString("isPC") + " " + shown.getString("pageId") + " " + shown.getString("hideMoreChat"));
        JSONArray groups = shown.getJSONArray("approvalRecordItems");
        // Group 0 is the manager node and group 1 the submit node, so the later step comes first.
        assertEquals("部门经理 提交", groups.getJSONObject(0).getString("group") + " " + groups.getJSONObject(1).getString("group"));
        JSONArray children = groups.getJSONObject(0).getJSONArray("children");
        assertEquals("王五 李四", children.getJSONObject(0).getString("assignee") + " " + children.getJSONObject(1).getString("assignee"));
        // The second record's signature path sign/li.png comes back as a full attachment download
        // URL.
        assertEquals("http://127.0.0.1:8080/ierp/attachment/download.do?path=sign/li.png", children.getJSONObject(1).getString("signature"));
        assertEquals("7002 wf_taskCenter", view.getJSONObject("pageCache").getString("featureCode") + " " + view.getJSONObject("pageCache").getString("scene"));
    }
}
