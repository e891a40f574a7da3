/*
 * Runs the view-records run file on the coordination records form. It checks the rows built from
 * the coordination data, the tip shown when the task id matches nothing, and the modal transfer
 * history that a row link opens.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The coordination records wf_viewcoordinaterrecord and the transfer history of a row.
 */
public class WorkflowViewCoordinateRecordsPluginTest {

    @Test
    public void listsTheCoordinationsWithoutAutomaticOnesOrTellsThereAreNone() {
        JSONArray rows = Runs.run("view-records").getJSONObject("model").getJSONArray("entryentity");
        assertEquals(2, rows.size());
        JSONObject first = rows.getJSONObject(0);
        assertEquals("张三 王五 请核对金额 查看转交历史 2003", first.getString("ownername") + " " + first.getString("assignee") + " "
                + first.getString("coordinviteopinion") + " " + first.getString("viewhistorytransfer") + " " + first.getString("userid"));
        JSONObject second = rows.getJSONObject(1);
        // The second row has no history link, so viewhistorytransfer reads null, and its
        // attachment ids come back as a JSON array.
        assertEquals("请赵六看看 [9001] null", second.getString("coordinviteopinion") + " " + second.getString("attachments") + " " + second.getString("viewhistorytransfer"));
        assertEquals("http://127.0.0.1:8080/ierp/attachment/download.do?path=sign/zl.png", second.getString("signature"));
        // With an empty event list and the unknown task id 9999, no records are found, so the page
        // shows the withdrawn tip.
        JSONObject none = Runs.withEvents(Runs.load("view-records"), "[]");
        none.getJSONObject("params").put("taskid", "9999");
        assertEquals("该加签任务可能已经被撤回或不支持查看。", Runs.notes(Runs.run(none).getJSONObject("view"), "tip"));
    }

    @Test
    public void rowLinkOpensTheCoordinationTransferHistory() {
        JSONObject shown = Runs.run("view-records").getJSONObject("view").getJSONArray("formsShown").getJSONObject(0);
        assertEquals("wf_viewtransferrecord Modal", shown.getString("formId") + " " + shown.getString("showType"));
        // The row's user 2003 and task 1001 are passed on with coordinate true, so the history
        // form lists coordination transfers.
        assertEquals(JSON.parseObject("{'coordinate':true,'taskId':'1001','userId':'2003'}"), shown.getJSONObject("customParams"));
    }
}
