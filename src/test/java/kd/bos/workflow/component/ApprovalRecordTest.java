/*
 * Checks the approval-record control on a bill through three run files executed once before all
 * tests. record-bill drives the usual paths, record-chat the chat and engine records, and
 * record-checks the cases that hide, reject or report. Helpers pick client actions by name, then
 * walk the approvalRecordItems groups and their children, or the shown forms, in each run's view.
 * A few tests load a run file, change its form, pk, config or events, and run it again.
 */
package kd.bos.workflow.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The approval-record control on a bill (runs record-bill, record-chat, record-checks).
 */
public class ApprovalRecordTest {

    /**
     * Shared by all tests and filled once in runAll, so tests only read these results.
     */
    private static JSONObject bill;
    private static JSONObject chat;
    private static JSONObject checks;

    @BeforeClass
    public static void runAll() {
        bill = Runs.run("record-bill");
        chat = Runs.run("record-chat");
        checks = Runs.run("record-checks");
    }

    private static JSONObject view(JSONObject run) {
        return run.getJSONObject("view");
    }

    /** The args of the view's client actions with that name, in order. */
    private static JSONArray actions(JSONObject run, String name) {
        // The null check makes a view without clientActions yield an empty array instead of
        // failing.
        JSONArray found = new JSONArray();
        JSONArray all = view(run).getJSONArray("clientActions");
        for (int i = 0; all != null && i < all.size(); i++) {
            if (name.equals(all.getJSONObject(i).getString("action"))) {
                found.add(all.getJSONObject(i).getJSONObject("args"));
            }
        }
        return found;
    }

    private static JSONArray groups(JSONObject run, int render) {
        // render counts SHOW_APPROVALRECORD actions only, so other actions between renders do not
        // shift it.
        return actions(run, "SHOW_APPROVALRECORD").getJSONObject(render).getJSONArray("approvalRecordItems");
    }

    private static JSONObject child(JSONArray groups, int group, int child) {
        return groups.getJSONObject(group).getJSONArray("children").getJSONObject(child);
    }

    private static JSONObject shown(JSONObject run, int index) {
        return view(run).getJSONArray("formsShown").getJSONObject(index);
    }

    private static JSONObject run(String name, String form, String events) {
        // Replaces the form and the events of the named run file before running it, so one
        // recorded bill can be replayed as another form.
        JSONObject runFile = Runs.load(name);
        runFile.put("form", form);
        return Runs.run(Runs.withEvents(runFile, events));
    }

    @Test
    public void bindDataShowsTheBillsRecordsUnlessHiddenOrNew() {
        JSONObject first = actions(bill, "SHOW_APPROVALRECORD").getJSONObject(0);
        // The first render is the PC one, with its transfer label.
        assertEquals("true 流转", first.getString("isPC") + " " + first.getString("transferName"));
        // The message escapes < and > as entities but keeps the line break as <br/>.
        assertEquals("同意&lt;金额&gt;<br/>按标准", child(groups(bill, 0), 1, 0).getString("message"));
        assertEquals("7001", view(bill).getJSONObject("pageCache").getString("procInstId"));
        // Replayed as the mobile form with no events, the first group is the department manager
        // step.
        JSONArray mobile = groups(run("record-bill", "wf_recordbill_mob", "[]"), 0);
        assertEquals("部门经理 王五", mobile.getJSONObject(0).getString("group") + " " + child(mobile, 0, 0).getString("assignee"));
        JSONObject unsaved = Runs.load("record-bill");
        // Without pkId the bill is unsaved, and the first render has no groups.
        unsaved.remove("pkId");
        assertTrue(groups(Runs.run(Runs.withEvents(unsaved, "[]")), 0).isEmpty());
        // hideApprovalRecord at open, noAutoFillData at the later binding: only the checks' two empty renders.
        assertEquals(2, actions(checks, "SHOW_APPROVALRECORD").size());
    }

    @Test
    public void setBusinessKeyLoadsFromTheEngineOrTheCustomClass() {
        // The chat run's first render holds one group, the submit step.
        assertEquals(1, groups(chat, 0).size());
        assertEquals("提交", groups(chat, 0).getJSONObject(0).getString("group"));
        assertTrue(groups(checks, 0).isEmpty());
        JSONObject custom = Runs.load("record-checks");
        // With CustomRecordsPlugin named in config, setBusinessKey takes its groups from that
        // class, so the message carries the key 5001.
        custom.getJSONObject("config").put("workflow.customApprovalRecordClass", CustomRecordsPlugin.class.getName());
        custom = Runs.run(Runs.withEvents(custom, "[{'type':'control','key':'approvalrecordap','method':'setBusinessKey','args':['5001']}]"));
        assertEquals("bill 5001", child(groups(custom, 0), 0, 0).getString("message"));
    }

    @Test
    public void setDataMapsClientKeysAndNullRendersNothing() {
        // The second render of bill comes from setData, mapping client keys onto assignee, result,
        // message and avatar. An empty avatar leaves a trailing space.
        JSONObject item = child(groups(bill, 1), 0, 0);
        assertEquals("钱七 同意 a<br/>b ", item.getString("assignee") + " " + item.getString("result") + " " + item.getString("message") + " " + item.getString("avatar"));
        // A setData in the checks run renders no groups.
        assertTrue(groups(checks, 1).isEmpty());
    }

    @Test
    public void itemClickOpensTheYunzhijiaGroupOrFiresTheCustomChat() {
        // An item click creates a Yunzhijia group from bill type and number, the participants'
        // open ids, the business key with chat appended, and the title. wf_yzjchat stores the same
        // group id.
        JSONObject group = chat.getJSONObject("changed").getJSONArray("yzj_group").getJSONObject(0);
        assertEquals("费用报销单-BX-001|oz2,oz3|5001chat|报销审批",
                group.getString("groupName") + "|" + group.getString("openIds") + "|" + group.getString("businessKey") + "|" + group.getString("title"));
        assertEquals(group.getString("id"), chat.getJSONObject("changed").getJSONArray("wf_yzjchat").getJSONObject(0).getString("groupid"));
        // The chat run also fires openCustomChat and sends exactly one client command.
        assertEquals("openCustomChat", view(chat).getJSONArray("customEvents").getJSONObject(0).getString("eventName"));
        assertEquals(1, view(chat).getJSONArray("clientCommands").size());
        // In the checks run, a click without participants only shows a tip.
        assertEquals("无讨论人员请先开通云之家再建立沟通。", Runs.notes(view(checks), "tip"));
    }

    @Test
    public void showFormByTipsOpensTheTaskTooltip() {
        JSONObject tip = shown(bill, 0);
        // The task tooltip opens over the control, passing task id, user id and hideChat.
        assertEquals("wf_teamwork_task ToolTips approvalrecordap", tip.getString("formId") + " " + tip.getString("showType") + " " + tip.getString("targetKey"));
        assertEquals(JSON.parseObject("{'taskId':'1001','userId':'2','hideChat':'true'}"), tip.getJSONObject("customParams"));
        // In the checks run, an error message names the control approvalrecordap.
        assertTrue(Runs.notes(view(checks), "errMessage").contains("控件“approvalrecordap”"));
    }

    @Test
    public void showApprovalsPageOpensTheApproversDialog() {
        // The approvers dialog is modal and passes the countersign sign type.
        JSONObject dialog = shown(bill, 1);
        assertEquals("wf_approverinfos Modal countersign", dialog.getString("formId") + " " + dialog.getString("showType") + " "
                + dialog.getJSONObject("customParams").getString("signtype"));
    }

    @Test
    public void showPersonInfoCallsTheCardOnlyForAnOpenId() {
        // The person card goes through callYZJApi with the open id oz2.
        JSONObject command = view(bill).getJSONArray("clientCommands").getJSONObject(0);
        JSONObject call = command.getJSONArray("args").getJSONObject(0);
        assertEquals("callYZJApi personInfo oz2", command.getString("command") + " " + call.getString("method") + " " + call.getJSONObject("args").getString("openId"));
        // Neither the checks run nor a replay for user 4 sends any client command.
        assertNull(view(checks).get("clientCommands"));
        assertNull(view(run("record-bill", "wf_recordbill", "[{'type':'control','key':'approvalrecordap','method':'showPersonInfo','args':['4']}]")).get("clientCommands"));
    }

    @Test
    public void coordinationRecordsOfTheTaskAndOfTheAutomaticGroup() {
        // The task's coordination record is keyed as taskId_userId, here 1001_2. Its one value
        // shows its transfer record.
        JSONObject manual = actions(bill, "SHOW_COORDINATE").getJSONObject(0);
        assertEquals("1001_2 1", manual.getString("coordinate_key") + " " + manual.getJSONArray("coordinate_value").size());
        assertTrue(manual.getJSONArray("coordinate_value").getJSONObject(0).getBooleanValue("showTransferRecord"));
        // The automatic group's coordination record is keyed by group id 88.
        JSONObject auto = actions(bill, "SHOW_AUTOCOORDINATE").getJSONObject(0);
        assertEquals("88 周九", auto.getString("coordinate_key") + " " + auto.getJSONArray("coordinate_value").getJSONObject(0).getString("assignee"));
        // Missing task id and missing user id are reported in that order in one message.
        assertTrue(Runs.notes(view(checks), "message").startsWith("taskID为空，请联系管理员。userID不能为空，请联系管理员。"));
    }

    @Test
    public void showAttachmentInfoPreviewsTheFileAndTheOtherImages() {
        // The preview carries name, size 2048 and success status, and a URL ending in the path and
        // form id. It also carries one other image URL with its path URL-encoded.
        JSONObject preview = actions(bill, "previewAttachment").getJSONObject(0);
        assertEquals("合同.pdf 2048 success", preview.getString("fileName") + " " + preview.get("size") + " " + preview.get("status"));
        assertTrue(preview.getString("previewUrl").endsWith("path=a.pdf&fId=wf_recordbill"));
        assertEquals(1, preview.getJSONArray("urlList").size());
        assertTrue(preview.getJSONArray("urlList").getString(0).contains("path=att%2Fb.png&kdsession="));
        // An empty attachment id list and a missing attachment id are reported in that order.
        assertTrue(Runs.notes(view(checks), "message").endsWith("附件ID集合不能为空，请联系管理员。附件ID不能为空，请联系管理员"));
    }

    @Test
    public void clickCustomizeLinkOpensTheLinksForm() {
        // The third shown form is the customize-link form, with its caption.
        assertEquals("demo_userlabel 管理员", shown(bill, 2).getString("formId") + " " + shown(bill, 2).getString("caption"));
    }

    @Test
    public void transferRecordsOpenOnceWhileTheWindowIsOpen() {
        assertEquals("wf_mobiletransferrecord", shown(bill, 3).getString("formId"));
        // The transfer record page id is cached. The checks run shows only one form,
        // wf_viewtransferrecord for task 1001.
        assertEquals(shown(bill, 3).getString("pageId"), view(bill).getJSONObject("pageCache").getString("transferRecordPageId"));
        assertEquals(1, view(checks).getJSONArray("formsShown").size());
        assertEquals("wf_viewtransferrecord 1001", shown(checks, 0).getString("formId") + " " + shown(checks, 0).getJSONObject("customParams").getString("taskId"));
    }

    @Test
    public void subAndParentProcessRecordsLinkBack() {
        // The third render holds a subprocess's records linked to parent 7001. The fourth, the
        // parent's own, has superProcInstId present but null.
        JSONObject sub = actions(bill, "SHOW_APPROVALRECORD").getJSONObject(2);
        assertEquals("7001 出纳", sub.getString("superProcInstId") + " " + sub.getJSONArray("approvalRecordItems").getJSONObject(0).getString("group"));
        JSONObject parent = actions(bill, "SHOW_APPROVALRECORD").getJSONObject(3);
        assertTrue(parent.containsKey("superProcInstId") && parent.get("superProcInstId") == null);
        assertEquals("部门经理", parent.getJSONArray("approvalRecordItems").getJSONObject(0).getString("group"));
    }
}
