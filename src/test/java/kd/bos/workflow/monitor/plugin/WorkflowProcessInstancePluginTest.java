/*
 * Exercises the process-instance monitor list by running recorded run files, each optionally
 * edited by a Consumer before it runs. The helpers compose: select replaces the list selection,
 * DENY empties perms, events sets the event list, and andThen chains them, so a case is a run file
 * name plus a chain of edits. Assertions read the view (tips, confirms, forms shown, refreshed
 * lists, enabled buttons), the log of service calls, and the changed rows. Most tests check the
 * normal path first and then a refusal: no permission, the wrong number of selected rows, or an
 * unsupported process type.
 */
package kd.bos.workflow.monitor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The process-instance monitor list wf_execution.
 */
public class WorkflowProcessInstancePluginTest {

    /**
     * Tip for actions that need exactly one row; the runs that check it select two rows, hence the
     * [2] in the text.
     */
    private static final String SELECT_ONE = "请选择一行数据，您当前选择了[2]行。";
    /**
     * Tip shown when the selection is empty.
     */
    private static final String NOT_SELECTED = "请选择要执行的数据。";

    /**
     * The change edits the loaded JSON in place before the run, so it can reach any section: data,
     * perms, params, events or list.
     */
    private static JSONObject run(String name, Consumer<JSONObject> change) {
        JSONObject runFile = Runs.load(name);
        change.accept(runFile);
        return Runs.run(runFile);
    }

    /**
     * Runs the named file unchanged and keeps only the view part of the result.
     */
    private static JSONObject view(String name) {
        return Runs.run(name).getJSONObject("view");
    }

    private static JSONObject view(String name, Consumer<JSONObject> change) {
        return run(name, change).getJSONObject("view");
    }

    /**
     * Replaces the whole list section with only the given selected ids; pks is a JSON array
     * literal such as "[5001, 5002]" or "[]".
     */
    private static Consumer<JSONObject> select(String pks) {
        return f -> f.put("list", JSON.parseObject("{\"selected\": " + pks + "}"));
    }

    /**
     * An empty perms array leaves the run with no permissions at all, which drives each denied
     * path.
     */
    private static final Consumer<JSONObject> DENY = f -> f.put("perms", new JSONArray());

    /**
     * The value returned by withEvents is dropped, so this edit takes effect only through changes
     * withEvents makes to f itself.
     */
    private static Consumer<JSONObject> events(String events) {
        return f -> Runs.withEvents(f, events);
    }

    /**
     * Index i follows the order in which the run showed its forms.
     */
    private static JSONObject shown(JSONObject view, int i) {
        return view.getJSONArray("formsShown").getJSONObject(i);
    }

    /**
     * Refusals and selection errors are all reported through the tip note.
     */
    private static String tip(JSONObject view) {
        return Runs.notes(view, "tip");
    }

    @Test
    public void listFiltersFollowTheAdministratorAndTheStateParam() {
        JSONObject view = view("instance-filters");
        // Without a wf_manager row, the list is narrowed to orgs 301 and 302. The defaults preset
        // suspensionstate to 2 and leave billno unset.
        assertEquals("scope = 1 and (processtype = AuditFlow)", view.getString("listFilter"));
        assertEquals("[org in [301, 302]]", view.getString("filters"));
        assertEquals("2", view.getJSONObject("filterDefaults").getString("suspensionstate"));
        assertNull(view.getJSONObject("filterDefaults").get("billno"));

        // Adding a wf_manager row for user 1001 drops the org restriction, leaving an empty filter
        // list.
        JSONObject manager = view("instance-filters", f -> f.getJSONObject("data").put("wf_manager", JSON.parseArray("[{\"id\": 1, \"userid\": 1001}]")));
        assertEquals("[]", manager.getString("filters"));
    }

    @Test
    public void toolbarHidesExitAndTheChineseOnlyItems() {
        JSONObject english = view("instance-toolbar").getJSONObject("visible");
        // Outside zh_CN, four toolbar items are hidden; under zh_CN only exit is hidden, so more,
        // barerrormessage and transferlog show only in Chinese.
        assertEquals("{\"exit\":false,\"more\":false,\"barerrormessage\":false,\"transferlog\":false}", english.toJSONString());
        JSONObject chinese = view("instance-toolbar", f -> f.put("lang", "zh_CN")).getJSONObject("visible");
        assertEquals("{\"exit\":false}", chinese.toJSONString());
    }

    @Test
    public void nothingRunsWhileTheWorkflowServiceIsDown() {
        JSONObject view = view("instance-service-down");
        // While the run's config marks the service down, refresh is cancelled, nothing is
        // refreshed, nothing is cancelled as an event, and four notifications are raised.
        assertEquals("[\"refresh: cancelled\"]", view.getJSONArray("operations").toJSONString());
        assertNull(view.get("refreshed"));
        assertNull(view.get("cancelled"));
        assertEquals(4, view.getJSONArray("notifications").size());

        // Removing config brings the service back: refresh is allowed, and the recorded double
        // click is cancelled instead.
        JSONObject up = view("instance-service-down", f -> f.remove("config"));
        assertEquals("[\"refresh: allowed\"]", up.getJSONArray("operations").toJSONString());
        assertEquals("[\"listRowDoubleClick\"]", up.getJSONArray("cancelled").toJSONString());
    }

    @Test
    public void refreshClearsTheSelection() {
        JSONObject view = view("instance-refresh");
        assertTrue(view.getBooleanValue("selectionCleared"));
        assertEquals("[true]", view.getJSONArray("refreshed").toJSONString());
    }

    @Test
    public void errorMessagesOpenTheDeadLetterJobsOfTheInstances() {
        JSONObject form = shown(view("instance-errormsg"), 0);
        assertEquals("wf_deadletterjob", form.getString("billFormId"));
        // The dead-letter list is filtered on the selected instances 5001 and 5002 and excludes
        // rpa errors.
        assertEquals("[processinstanceid in [5001, 5002] and (errortype != rpa)]", form.getString("filters"));

        assertEquals("您没有“错误信息”的“查看”权限。", tip(view("instance-errormsg", DENY)));
        assertEquals(NOT_SELECTED, tip(view("instance-errormsg", select("[]"))));
    }

    @Test
    public void suspendAsksThenSuspendsEachInstance() {
        JSONObject result = Runs.run("instance-suspend");
        JSONObject view = result.getJSONObject("view");
        // The confirm carries the callback id suspend, and answering it suspends both instances.
        assertEquals("suspend", view.getJSONArray("confirms").getJSONObject(0).getString("callbackId"));
        assertEquals("流程实例挂起成功2条，失败0条。", Runs.notes(view, "message"));
        // suspensionState 2 marks a suspended row; the revoke test expects 1 after activation.
        assertEquals(2, result.getJSONObject("changed").getJSONArray("wf_execution").getJSONObject(1).getIntValue("suspensionState"));
        assertEquals("[true]", view.getJSONArray("refreshed").toJSONString());

        // DENY runs first, then the event list is set to a lone suspend click, so the run stops at
        // the permission check before any confirm is raised.
        JSONObject denied = view("instance-suspend", DENY.andThen(events("[{\"type\": \"itemClick\", \"key\": \"suspend\"}]")));
        assertEquals("您没有“挂起”的权限。", tip(denied));
        assertNull(denied.get("confirms"));
    }

    @Test
    public void revokeSuspendActivatesEachInstance() {
        JSONObject result = Runs.run("instance-revoke-suspend");
        assertEquals("撤销挂起：共2条，成功2条，失败0条。", Runs.notes(result.getJSONObject("view"), "message"));
        assertEquals(1, result.getJSONObject("changed").getJSONArray("wf_execution").getJSONObject(0).getIntValue("suspensionState"));

        // Revoke uses its own empty-selection wording, "select data to operate on", not
        // NOT_SELECTED.
        assertEquals("请选择要操作的数据。", tip(view("instance-revoke-suspend", select("[]"))));
        // Marking the first instance ISRUNNING blocks the revoke with a "running, try later" tip,
        // and no service call is logged.
        JSONObject running = run("instance-revoke-suspend", f -> f.getJSONObject("data").getJSONArray("wf_execution").getJSONObject(0).put("handleState", "ISRUNNING"));
        assertEquals("该流程实例正在运行，请稍后再试。", tip(running.getJSONObject("view")));
        assertTrue(running.getJSONArray("log").isEmpty());
    }

    @Test
    public void aBpmOpeningLogsSuspendAndRevokeUnderItsPermissionEntity() {
        // Each pair is a run file and the one permission item granted; the run is opened with
        // openappid bpm, and the permission sits under app 194JD185SVFC and entity
        // wf_execution_tree.
        for (String[] run : new String[][] {{"instance-suspend", "0YS1GTBP53D6"}, {"instance-revoke-suspend", "/8M3MNJNJZE5"}}) {
            // fluentPut returns the run file, so the perms put can follow in the same expression.
            JSONArray log = run(run[0], f -> f.fluentPut("params", JSON.parseObject("{\"openappid\": \"bpm\"}")).put("perms", JSON.parseArray(
                    "[{\"app\": \"194JD185SVFC\", \"entity\": \"wf_execution_tree\", \"item\": \"" + run[1] + "\"}]"))).getJSONArray("log");
            // The last log entry is the operation log, whose first two arguments must name the
            // granted app and entity.
            JSONArray opLog = log.getJSONObject(log.size() - 1).getJSONArray("args");
            assertEquals("194JD185SVFC wf_execution_tree", opLog.getString(0) + " " + opLog.getString(1));
        }
    }

    @Test
    public void transferOpensTheResetDialogForOneInstance() {
        JSONObject view = view("instance-transfer");
        // One selected instance opens the reset dialog with id 5001 and a wf_transfertask close
        // callback; that callback's return produces the "participants reset" tip.
        assertEquals(5001, shown(view, 0).getJSONObject("customParams").getIntValue("processInstanceId"));
        assertEquals("wf_transfertask", shown(view, 0).getString("closeCallBack"));
        assertEquals("已重置参与人。", tip(view));

        Consumer<JSONObject> click = events("[{\"type\": \"itemClick\", \"key\": \"transfer\"}]");
        // The event is set before the selection, but the two edits touch separate sections, so the
        // order does not change the outcome.
        assertEquals(SELECT_ONE, tip(view("instance-transfer", click.andThen(select("[5001, 5002]")))));
        assertEquals("您没有“转交”任务的权限。", tip(view("instance-transfer", click.andThen(DENY))));
    }

    @Test
    public void skipJumpsToTheChosenNode() {
        JSONObject result = Runs.run("instance-skip");
        // The jump call's arguments are instance 5001, target UserTask3, false, the current node
        // UserTask1 and a localized reason.
        assertEquals("[5001,\"UserTask3\",false,\"UserTask1\",{\"zh_CN\":\"金额有误\"}]",
                result.getJSONArray("log").getJSONObject(0).getJSONArray("args").toJSONString());
        assertEquals("跳转成功。", Runs.notes(result.getJSONObject("view"), "success"));
        assertEquals("UserTask3", result.getJSONObject("changed").getJSONArray("wf_execution").getJSONObject(0).getString("currentActivityId"));

        Consumer<JSONObject> click = events("[{\"type\": \"itemClick\", \"key\": \"skip\"}]");
        // A BizFlow instance is refused with "business flow does not support jumping" before any
        // dialog opens.
        assertEquals("业务流不支持跳转。", tip(view("instance-skip", click.andThen(
                f -> f.getJSONObject("data").getJSONArray("wf_execution").getJSONObject(0).put("processType", "BizFlow")))));
        assertEquals(SELECT_ONE, tip(view("instance-skip", click.andThen(select("[5001, 5002]")))));
    }

    @Test
    public void skipOfASuspendedInstanceAsksAndJumpsAnyway() {
        JSONObject result = Runs.run("instance-skip-suspended");
        JSONObject view = result.getJSONObject("view");
        assertEquals("单据[BX-01]的流程实例已挂起，是否解除挂起后跳转？", view.getJSONArray("confirms").getJSONObject(0).getString("text"));
        // After the user agrees to lift the suspension, the third argument of the jump call is
        // true, and the row ends with suspensionState 1.
        assertTrue(result.getJSONArray("log").getJSONObject(1).getJSONArray("args").getBooleanValue(2));
        assertEquals("跳转成功。", Runs.notes(view, "success"));
        assertEquals(1, result.getJSONObject("changed").getJSONArray("wf_execution").getJSONObject(0).getIntValue("suspensionState"));

        // Instance 5099 is selected while a wf_skipnode form is open, and the form's close
        // callback returns UserTask3, so the jump is attempted on an instance absent from the data
        // and reports an error.
        JSONObject gone = view("instance-skip-suspended", select("[5099]").andThen(f -> f.put("openForms", JSON.parseArray(
                "[{\"formId\": \"wf_skipnode\", \"actionId\": \"wf_skipnode\"}]"))).andThen(events(
                "[{\"type\": \"closedCallBack\", \"actionId\": \"wf_skipnode\", \"returnData\": {\"id\": \"UserTask3\"}}]")));
        assertEquals("跳转失败，原因：流程实例[5099]不存在。。", Runs.notes(gone, "error"));
    }

    @Test
    public void forceTerminateOneInstanceAtOnceAndSeveralInTheBackground() {
        JSONObject one = Runs.run("instance-abandon-one");
        // A single instance is terminated at once: the call gets 5001 and two nulls, and the row's
        // state becomes abandoned.
        assertEquals("[5001,null,null]", one.getJSONArray("log").getJSONObject(0).getJSONArray("args").toJSONString());
        assertEquals("强制终止成功。", Runs.notes(one.getJSONObject("view"), "success"));
        assertEquals("abandoned", one.getJSONObject("changed").getJSONArray("wf_execution").getJSONObject(0).getString("state"));

        // Several instances first get a dialog with the sub-process option, then a
        // BatchAbandonTask job whose params carry the ids with their sub-process tag, then a
        // second form using the taskcloseback callback.
        JSONObject batch = Runs.run("instance-abandon-batch");
        JSONObject view = batch.getJSONObject("view");
        assertTrue(shown(view, 0).getJSONObject("customParams").getBooleanValue("showAbandonSubProcFlex"));
        JSONObject job = view.getJSONArray("jobs").getJSONObject(0);
        assertEquals("kd.bos.workflow.monitor.plugin.task.BatchAbandonTask", job.getString("taskClass"));
        assertEquals("[1900000000000000101]", job.getJSONObject("params").getString("procInstIdsWithSubProcTag"));
        assertEquals("taskcloseback", shown(view, 1).getString("closeCallBack"));
        JSONArray log = batch.getJSONArray("log");
        // Log entries 2 and 3 are calls for separate instances; entry 2 carries the localized
        // reason, and entry 3 has feiqi as its third argument.
        assertEquals("[1900000000000000103,{\"zh_CN\":\"重复提交\"},null]", log.getJSONObject(2).getJSONArray("args").toJSONString());
        assertEquals("feiqi", log.getJSONObject(3).getJSONArray("args").getString(2));
        // processInstanceIds is not left in the page cache once the batch has been handed off.
        assertNull(view.getJSONObject("pageCache").get("processInstanceIds"));

        JSONObject denied = view("instance-abandon-batch", DENY);
        assertEquals("您没有“流程实例”的“强制终止”权限。", tip(denied));
        // A refused batch shows no form at all.
        assertNull(denied.get("formsShown"));
    }

    @Test
    public void batchTerminateResultShowsTheFailures() {
        // The third shown form is the failure summary. errorAbandonVo is itself a JSON string,
        // hence the second parse; it counts 3 instances, with BX-01 the first failure.
        JSONObject tips = shown(view("instance-abandon-batch"), 2);
        assertEquals("wf_errorabondontips", tips.getString("formId"));
        JSONObject vo = JSON.parseObject(tips.getJSONObject("customParams").getString("errorAbandonVo"));
        assertEquals(3, vo.getIntValue("total"));
        assertEquals("BX-01", vo.getJSONArray("errorAbandonProcesses").getJSONObject(0).getString("billNo"));

        // Removing handleState from the first instance leaves no failures: a success note, only
        // two forms, and a refresh.
        JSONObject ok = view("instance-abandon-batch", f -> f.getJSONObject("data").getJSONArray("wf_execution").getJSONObject(0).remove("handleState"));
        assertEquals("强制终止成功。", Runs.notes(ok, "success"));
        assertEquals(2, ok.getJSONArray("formsShown").size());
        assertEquals("[true]", ok.getJSONArray("refreshed").toJSONString());
    }

    @Test
    public void abandonBillResultIsShown() {
        JSONObject view = view("instance-abandon-bill");
        assertEquals("终止单据成功。", Runs.notes(view, "success"));
        assertEquals("[true]", view.getJSONArray("refreshed").toJSONString());
        // A close event without returnData raises no notification.
        assertNull(view("instance-abandon-bill", f -> f.getJSONArray("events").getJSONObject(0).remove("returnData")).get("notifications"));
    }

    @Test
    public void transferLogOpensTheEventLogOfOneInstance() {
        assertEquals("wf_eventlogentry", shown(view("instance-transferlog"), 0).getString("billFormId"));
        // Removing data switches the event-log list from wf_eventlogentry to wf_eventlogentryes.
        assertEquals("wf_eventlogentryes", shown(view("instance-transferlog", f -> f.remove("data")), 0).getString("billFormId"));
        assertEquals(SELECT_ONE, tip(view("instance-transferlog", select("[5001, 5002]"))));
    }

    @Test
    public void viewBillOpensTheBusinessBill() {
        JSONObject form = shown(view("instance-bill"), 0);
        assertEquals("wf_openbills", form.getString("formId"));
        assertEquals("日常费用报销单", form.getString("caption"));
        assertEquals("9001", form.getJSONObject("customParams").getString("pkId"));
        assertEquals("您没有查询的权限。", tip(view("instance-bill", DENY)));
        // Two btnbill clicks with parent form wf_taskcenter still show the bill form only once.
        JSONObject twice = view("instance-bill", events("[{\"type\": \"itemClick\", \"key\": \"btnbill\"}, {\"type\": \"itemClick\", \"key\": \"btnbill\"}]")
                .andThen(f -> f.put("parentForm", "wf_taskcenter")));
        assertEquals(1, twice.getJSONArray("formsShown").size());
    }

    @Test
    public void suspendedParticipantsDialogGetsTheInstances() {
        JSONObject form = shown(view("instance-modify-user"), 0);
        assertEquals("wf_dynmodifyuser", form.getString("formId"));
        // procInstId is passed as a JSON array string of the selected ids.
        assertEquals("[5001,5002]", form.getJSONObject("customParams").getString("procInstId"));
        assertEquals("您没有“流程实例”的“设置挂起参与人”权限。", tip(view("instance-modify-user", DENY)));
    }

    @Test
    public void currentTasksOfTheRunningInstances() {
        JSONObject form = shown(view("instance-curtask"), 0);
        assertEquals("wf_taskmonitoring", form.getString("billFormId"));
        assertEquals("[processinstanceid in [5001, 5002]]", form.getString("filters"));
        // Selecting 5009, which the data does not hold, gives the "data does not exist, refresh
        // and retry" tip.
        assertEquals("数据不存在，请刷新后重试。", tip(view("instance-curtask", select("[5009]"))));
    }

    @Test
    public void schemeConfigOpensAtTheCurrentNode() {
        JSONObject params = shown(view("instance-scheme"), 0).getJSONObject("customParams");
        // The scheme dialog opens at the instance's current node UserTask2, along with its scheme
        // id, model type and process definition id.
        assertEquals("{\"itemId\":\"UserTask2\",\"schemeId\":4001,\"modelType\":\"AuditFlow\",\"procDefId\":3001}", params.toJSONString());
        assertEquals(SELECT_ONE, tip(view("instance-scheme", select("[5001, 5002]"))));
        JSONObject denied = run("instance-scheme", DENY);
        assertEquals("您没有“流程配置”的查看权限。", tip(denied.getJSONObject("view")));
        // The refusal log names the button key barprocesssalution as its third argument.
        assertEquals("barprocesssalution", denied.getJSONArray("log").getJSONObject(0).getJSONArray("args").getString(2));
    }

    @Test
    public void operationLogOpensTheRecordsOfTheInstances() {
        JSONObject view = view("instance-operatelog");
        assertEquals("wf_operationlog", shown(view, 0).getString("billFormId"));
        assertEquals("[processinstanceid in [5001, 5002]]", shown(view, 0).getString("filters"));
        assertEquals("您没有“操作日志”的查询权限。", tip(view("instance-operatelog", DENY)));
    }

    @Test
    public void participantLogOfOneFinishedInstance() {
        JSONObject form = shown(view("instance-participantlog"), 0);
        assertEquals("wf_participantlog", form.getString("formId"));
        assertEquals("BX-01", form.getJSONObject("customParams").getString("billno"));
        assertEquals(SELECT_ONE, tip(view("instance-participantlog", select("[5001, 5002]"))));
    }

    @Test
    public void addressingLogListsTheStepsOfTheBill() {
        JSONObject form = shown(view("instance-addresslog"), 0);
        assertEquals("流程寻址过程", form.getString("caption"));
        // vo is a JSON string of the addressing steps; there are two here, and the first is of
        // type start.
        JSONArray steps = JSON.parseArray(form.getJSONObject("customParams").getString("vo"));
        assertEquals(2, steps.size());
        assertEquals("start", steps.getJSONObject(0).getString("type"));
        assertEquals(NOT_SELECTED, tip(view("instance-addresslog", select("[]"))));
        assertEquals(SELECT_ONE, tip(view("instance-addresslog", select("[5001, 5002]"))));
    }

    @Test
    public void conditionLogFallsBackToTheBusinessKey() {
        JSONObject form = shown(view("instance-condlog"), 0);
        assertEquals("wf_condparseprocedure", form.getString("formId"));
        // With no bill number available, the condition log receives the business key 9001.
        assertEquals("9001", form.getJSONObject("customParams").getString("billnoorbusinesskey"));
        assertEquals(NOT_SELECTED, tip(view("instance-condlog", select("[]"))));
        assertEquals(SELECT_ONE, tip(view("instance-condlog", select("[5001, 5002]"))));
    }

    @Test
    public void rowClicksEnableTheButtonsByProcessType() {
        // A single row click on 5001 enables abandonbill but not skip. The recorded double click
        // does the opposite and is itself cancelled, and two selected rows enable neither.
        JSONObject bizFlow = view("instance-rowclick", events("[{\"type\": \"listRowClick\", \"selected\": [5001]}]")).getJSONObject("enable");
        assertTrue(bizFlow.getBooleanValue("abandonbill"));
        assertFalse(bizFlow.getBooleanValue("skip"));

        JSONObject doubleClick = view("instance-rowclick");
        assertFalse(doubleClick.getJSONObject("enable").getBooleanValue("abandonbill"));
        assertTrue(doubleClick.getJSONObject("enable").getBooleanValue("skip"));
        assertEquals("[\"listRowDoubleClick\"]", doubleClick.getJSONArray("cancelled").toJSONString());

        JSONObject two = view("instance-rowclick", events("[{\"type\": \"listRowClick\", \"selected\": [5001, 5002]}]")).getJSONObject("enable");
        assertFalse(two.getBooleanValue("abandonbill") || two.getBooleanValue("skip"));
    }
}
