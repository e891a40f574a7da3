/*
 * Runs the manage centre's process-definition list from the "manage-center" run file with chosen
 * selections, events and edits. Each test then reads the view (columns, filters, enable and
 * visible flags, confirms, notes, shown forms, form actions and custom events), the call log and
 * the changed data. run() loads the file and, when asked, replaces the list selection and events.
 * It then applies a Consumer that edits the file before the run, so permissions, admin records,
 * config flags, params, page cache or language can differ per case. DENY, ADMIN and put(...) are
 * such edits and combine through andThen. item, click and yes build itemClick and confirmCallBack
 * events, so a test can write a button click followed by a Yes answer.
 */
package kd.bos.workflow.management.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The manage centre's process-definition list, on run file manage-center.
 */
public class WorkflowManageCenterPluginTest {

    /**
     * Empties the permission list, which the tests pair with a denial tip for each
     * permission-checked action.
     */
    private static final Consumer<JSONObject> DENY = f -> f.put("perms", new JSONArray());
    /**
     * Clears wf_manager and adds one wf_administrator record for user 1001 managing org 100000.
     * The tests use it to bring in the org filter "orgunitid in [100000]" and the org check on
     * enabling.
     */
    private static final Consumer<JSONObject> ADMIN = f -> f.getJSONObject("data").fluentPut("wf_manager", new JSONArray())
            .put("wf_administrator", JSON.parseArray("[{id: 1, userid: 1001, orgentry: [{id: 11, orgid: 100000}]}]"));

    /** The run with these selected rows (null: as the file) and events (null: as the file). */
    private static JSONObject run(String selected, String events, Consumer<JSONObject> change) {
        JSONObject f = Runs.load("manage-center");
        // The selection is parsed into the list as {selected: ...}. It may be an id array or an
        // array of objects with pk and number.
        if (selected != null) {
            f.put("list", JSON.parseObject("{selected: " + selected + "}"));
        }
        if (events != null) {
            // The return value is not used, so the run relies on f itself carrying the new events.
            Runs.withEvents(f, events);
        }
        // The change is applied last, so it can override the selection and events set above.
        change.accept(f);
        return Runs.run(f);
    }

    private static JSONObject view(String selected, String events, Consumer<JSONObject> change) {
        return run(selected, events, change).getJSONObject("view");
    }

    private static JSONObject view(String selected, String events) {
        // A no-op change runs the file as loaded.
        return view(selected, events, f -> { });
    }

    private static String item(String key) {
        return "{type: 'itemClick', key: '" + key + "'}";
    }

    private static String click(String key) {
        return "[" + item(key) + "]";
    }

    /**
     * callbackId must match the id under which the page asked its question, and Yes answers that
     * confirm.
     */
    private static String yes(String callbackId) {
        return "{type: 'confirmCallBack', callbackId: '" + callbackId + "', result: 'Yes'}";
    }

    private static String shown(JSONObject view, int i, String field) {
        return view.getJSONArray("formsShown").getJSONObject(i).getString(field);
    }

    private static JSONObject params(JSONObject view, int i) {
        return view.getJSONArray("formsShown").getJSONObject(i).getJSONObject("customParams");
    }

    private static String log(JSONObject out) {
        return out.getJSONArray("log").toJSONString();
    }

    private static Consumer<JSONObject> put(String field, String json) {
        // The text is parsed with JSON.parse, which accepts single quotes. For example, "'en_US'"
        // becomes the string en_US and "{...}" becomes an object.
        return f -> f.put(field, JSON.parse(json));
    }

    /** The ids of the list's data page, and its count. */
    private static String ids(JSONObject view) {
        List<Object> ids = new ArrayList<>();
        // Collects the id of each row in listData.rows and prints the list's toString with the
        // count, e.g. "[101, 102, 106] of 3".
        view.getJSONObject("listData").getJSONArray("rows").forEach(row -> ids.add(((JSONObject) row).get("id")));
        return ids + " of " + view.getJSONObject("listData").get("count");
    }

    @Test
    public void columnsFiltersAndButtonsFollowTheParamsAndTheUser() {
        // Three list-setup events run in order: create columns, initialise the filter container
        // for key, then set the filter.
        String events = "[{type: 'beforeCreateListColumns'}, {type: 'filterContainerInit', columns: ['key']}, {type: 'setFilter'}]";
        // Runs as administrator with language en_US and a cached tree filter on er_bill. The list
        // gets 15 columns, a default filter on key, the org filter followed by the tree filter,
        // three buttons hidden and import, export and entrust disabled.
        JSONObject admin = view(null, events, ADMIN.andThen(put("lang", "'en_US'")).andThen(put("pageCache",
                "{treeNodeFilter: \"{_Type_: 'FilterParameter', filters: [{property: 'entrabillid', cp: '=', value: 'er_bill'}]}\"}")));
        JSONArray columns = admin.getJSONArray("listColumns");
        assertEquals(15, columns.size());
        assertEquals("{\"key\":\"keykey\",\"field\":\"key\",\"caption\":\"流程编码\",\"type\":\"ListColumn\",\"parent\":\"gridview\","
                + "\"hyperlink\":true,\"visible\":15,\"orderAndFilter\":true}", columns.getString(0));
        assertTrue(admin.getJSONObject("filterDefaults").containsKey("key"));
        assertEquals("[orgunitid in [100000], entrabillid = er_bill]", admin.getString("filters"));
        assertEquals("{\"pexit\":false,\"querymodification\":false,\"synctoide\":false}", admin.getString("visible"));
        assertEquals("{\"barimport\":false,\"barexport\":false,\"barentrust\":false}", admin.getString("enable"));

        // These params hide the hyperlink and the appointed column and turn off the default
        // filter. The last column's visible flag drops to 0, only pexit is hidden and no filters
        // or enable flags are set.
        JSONObject plain = view(null, events, put("params",
                "{hideHyperlink: 'true', isHidenAppointedColumn: true, defaultFilter: 'false', openFromMsgCenter: true}"));
        assertEquals(false, plain.getJSONArray("listColumns").getJSONObject(0).getBoolean("hyperlink"));
        assertEquals(0, plain.getJSONArray("listColumns").getJSONObject(14).getIntValue("visible"));
        assertNull(plain.get("filterDefaults"));
        assertEquals("[]", plain.getString("filters"));
        assertEquals("{\"pexit\":false}", plain.getString("visible"));
        assertNull(plain.get("enable"));
    }

    @Test
    public void dataProviderReadsTheDefinitionsTheListAsksFor() {
        String events = "[{type: 'beforeCreateListDataProvider'}]";
        // With no edits, the provider lists 101, 102 and 106.
        assertEquals("[101, 102, 106] of 3", ids(view(null, events)));
        // For bpm_processdefinition with isLatestVersion, ManageCenterListDataProviderImpl is used
        // and 103 takes 102's place.
        JSONObject bpm = view(null, events, put("billFormId", "'bpm_processdefinition'").andThen(put("params", "{isLatestVersion: true}")));
        assertEquals("ManageCenterListDataProviderImpl", bpm.getJSONObject("listData").getString("provider"));
        assertEquals("[101, 103, 106] of 3", ids(bpm));

        // With the workflow service marked unavailable, the plain ListDataProvider lists all six
        // definitions.
        JSONObject down = view(null, events, put("config", "{'workflow.service.available': false}"));
        assertEquals("ListDataProvider", down.getJSONObject("listData").getString("provider"));
        assertEquals("[101, 102, 103, 104, 105, 106] of 6", ids(down));

        // setFilter runs before the provider is created, so the cached tree filter and the admin's
        // org filter narrow the rows to 101 and 106.
        JSONObject filtered = view(null, "[{type: 'setFilter'}, {type: 'beforeCreateListDataProvider'}]", ADMIN.andThen(put("pageCache",
                "{treeNodeFilter: \"{_Type_: 'FilterParameter', filters: [{property: 'entrabillid', cp: '=', value: 'er_bill'}]}\"}")));
        assertEquals("[101, 106] of 2", ids(filtered));
    }

    @Test
    public void rowClicksSetTheButtonsAndRefreshClearsTheSelection() {
        // The double click is cancelled. Clicking rows 102 and 103 turns enable off and disable
        // on, and refresh clears the selection and refreshes once.
        JSONObject view = view(null, "[{type: 'listRowDoubleClick'}, {type: 'listRowClick', selected: [102, 103]}, "
                + "{type: 'itemClick', key: 'barrefresh'}]");
        assertEquals("[\"listRowDoubleClick\"]", view.getString("cancelled"));
        assertEquals("{\"barenable\":false,\"bardisable\":true}", view.getString("enable"));
        assertTrue(view.getBooleanValue("selectionCleared"));
        assertEquals("[true]", view.getString("refreshed"));
        // Each case gives a selection, the expected barenable and the expected bardisable. 101
        // with 104 turns on only enable, 101 with 102 turns both off, and an empty selection turns
        // both on. The selection doubles as the assertion message.
        String[][] cases = {{"[101, 104]", "true", "false"}, {"[101, 102]", "false", "false"}, {"[]", "true", "true"}};
        for (String[] c : cases) {
            JSONObject enable = view(c[0], "[{type: 'listRowClick'}]").getJSONObject("enable");
            assertEquals(c[0], c[1] + "," + c[2], enable.get("barenable") + "," + enable.get("bardisable"));
        }
    }

    @Test
    public void enableAndDisableChangeOnlyTheRowsThatCan() {
        // With the file's own events, enabling is confirmed, 106 is passed to disableOtherProcess
        // for 101 and then 101 is activated, in that logged order. Afterwards success is shown,
        // afterActivateProcess fires and the buttons flip.
        JSONObject out = run(null, null, f -> { });
        assertEquals("[{\"call\":\"disableOtherProcess\",\"args\":[101,[106]]},{\"call\":\"activateProcessDefinitionById\",\"args\":[101]}]", log(out));
        JSONObject view = out.getJSONObject("view");
        assertEquals("确定要启用?", view.getJSONArray("confirms").getJSONObject(0).getString("text"));
        assertEquals("操作成功。", Runs.notes(view, "success"));
        assertEquals("afterActivateProcess", view.getJSONArray("customEvents").getJSONObject(0).getString("eventName"));
        assertEquals("{\"barenable\":false,\"bardisable\":true}", view.getString("enable"));

        // Disabling 102 and 104 after a Yes suspends only 102.
        JSONObject disable = run("[102, 104]", "[" + item("bardisable") + ", " + yes("disableCallBack") + "]", f -> { });
        assertEquals("[{\"call\":\"suspendProcessDefinitionById\",\"args\":[102]}]", log(disable));
        assertEquals("afterSuspendProcess", disable.getJSONObject("view").getJSONArray("customEvents").getJSONObject(0).getString("eventName"));

        // With no permissions a tip is shown, and the first logged call carries barenable as its
        // third argument.
        JSONObject denied = run(null, click("barenable"), DENY);
        assertEquals("您没有流程的“启用”权限。", Runs.notes(denied.getJSONObject("view"), "tip"));
        assertEquals("barenable", denied.getJSONArray("log").getJSONObject(0).getJSONArray("args").getString(2));
        assertEquals("请选择要执行的数据。", Runs.notes(view("[]", click("barenable")), "tip"));
        // With org filtering on and the admin's orgs applied, a row outside them is refused with
        // an error naming its number.
        assertEquals("编码【wf_er_01】的“所属组织”不在您的管辖组织范围内，不能进行操作。", Runs.notes(view(null, click("barenable"),
                ADMIN.andThen(put("config", "{'workflow.config.filterDataByOrg': true}"))), "error"));
        // When start conditions are required, a definition without one blocks enabling.
        assertEquals("存在启动条件为空的流程，必须设置启动条件才能启用流程。", Runs.notes(view(null, click("barenable"),
                put("config", "{'workflow.config.mustStartupCondition': true}")), "tip"));
        // Selecting only 102 leaves no record that can be enabled.
        assertEquals("没有可启用的记录。", Runs.notes(view("[102]", click("barenable")), "message"));
    }

    @Test
    public void validationFindingsAskOnceMoreBeforeEnabling() {
        // The events click enable, confirm, close the validation dialog and then confirm again.
        // The second confirm asks because validation found a missing start node, and the log ends
        // with activating 104.
        String events = "[" + item("barenable") + ", " + yes("enableCallBackConfirm") + ", {type: 'closedCallBack', actionId: "
                + "'enableCallBackConfirm'}, " + yes("enableCallBack") + "]";
        JSONObject out = run("[101, 104]", events, f -> { });
        JSONObject view = out.getJSONObject("view");
        assertEquals("wf_processvalidateinfo", shown(view, 0, "formId"));
        assertEquals("流程缺少开始节点。", JSON.parseArray(params(view, 0).getString("validateResults")).getJSONObject(0).getString("info"));
        assertEquals("校验出异常信息，是否确认启用？", view.getJSONArray("confirms").getJSONObject(1).getString("text"));
        assertTrue(log(out).endsWith("{\"call\":\"activateProcessDefinitionById\",\"args\":[104]}]"));

        // With a process limit of 2, the licence notice opens as the second form, the success note
        // is empty and the page cache ends as {}.
        JSONObject licence = view("[101, 104]", events, put("config", "{'workflow.license.processLimit': 2}"));
        assertEquals("lic_noticeform", shown(licence, 1, "formId"));
        assertEquals("", Runs.notes(licence, "success"));
        assertEquals("{}", licence.getString("pageCache"));
    }

    @Test
    public void startConditionsAreSetAndDeleted() {
        // setupcond on 101 opens wf_conditionrule_update with these params and refreshes the list
        // when it closes. On 103 it opens bpm_startupcondition instead.
        JSONObject set = view("[101]", "[" + item("setupcond") + ", {type: 'closedCallBack', actionId: 'setupcond'}]");
        assertEquals("wf_conditionrule_update", shown(set, 0, "formId"));
        assertEquals(JSON.parseObject("{procDefId: 101, openType: 'managecenter', type: 'processStartUp'}"), params(set, 0));
        assertEquals("[true]", set.getString("refreshed"));
        assertEquals("bpm_startupcondition", shown(view("[103]", click("setupcond")), 0, "formId"));
        assertEquals("您没有“流程管理”的“设置启动条件”权限。", Runs.notes(view("[101]", click("setupcond"), DENY), "tip"));
        // Exactly one row must be selected, and the tip reports how many were.
        assertEquals("请选择一行数据，您当前选择了[2]行。", Runs.notes(view("[101, 102]", click("setupcond")), "tip"));

        // After a Yes, deleting 102's condition logs updateStartUpConditionalRule first and leaves
        // wf_conditionalrule empty in the changed data.
        JSONObject delete = run("[102]", "[" + item("deletecond") + ", " + yes("deleteStartUpCondition") + "]", f -> { });
        assertTrue(log(delete).startsWith("[{\"call\":\"updateStartUpConditionalRule\",\"args\":[102,null,true,\"501\"]},"));
        assertEquals("[]", delete.getJSONObject("changed").getString("wf_conditionalrule"));
        assertEquals("操作成功。", Runs.notes(delete.getJSONObject("view"), "success"));
        // 106 has no start condition to delete, and 103's condition must be removed through the
        // setup action instead.
        assertEquals("该流程没有启动条件，不能删除。", Runs.notes(view("[106]", click("deletecond")), "tip"));
        assertEquals("请通过“设置启动条件”功能删除业务流启动条件。", Runs.notes(view("[103]", click("deletecond")), "tip"));
    }

    @Test
    public void dynamicSchemesOpenOncePerDefinition() {
        // Two scheme clicks on 101 open one form; the second click reuses it through a form action
        // on its page id. A key hyperlink on 103 opens a second form with modelType BizFlow, and
        // the default hyperlink handling is cancelled.
        JSONObject view = view("[101]", "[" + item("barprocesssalution") + ", " + item("barprocesssalution")
                + ", {type: 'billListHyperLinkClick', field: 'key', selected: [103]}]");
        assertEquals(2, view.getJSONArray("formsShown").size());
        assertEquals("BizFlow 103", params(view, 1).get("modelType") + " " + params(view, 1).get("procDefId"));
        assertEquals(shown(view, 0, "pageId"), view.getJSONArray("formActions").getString(0));
        assertEquals("[\"billListHyperLinkClick\"]", view.getString("cancelled"));

        assertEquals("请选择一行数据，您当前选择了[2]行。", Runs.notes(view("[101, 102]", click("barprocesssalution")), "tip"));
        // Without permission the hyperlink is still cancelled and a tip is shown.
        JSONObject denied = view("[101]", "[{type: 'billListHyperLinkClick', field: 'key'}]", DENY);
        assertEquals("您没有“流程动态方案配置”的权限。", Runs.notes(denied, "tip"));
        assertEquals("[\"billListHyperLinkClick\"]", denied.getString("cancelled"));
    }

    @Test
    public void importShowsWhatCameInAndTellsTheListeners() {
        // This is the prefix of an enum literal in the returned data; appending CREATE'} or
        // COVER'} completes one import type.
        String type = "{$enum: 'kd.bos.workflow.engine.impl.scheme.enumeration.ImportType.";
        // The import dialog returns success with one created and one covered process plus one
        // finding. The second shown form lists a message per imported process, created before
        // covered, followed by the finding, and afterImportSchemes fires.
        JSONObject view = view(null, "[" + item("barimport") + ", {type: 'closedCallBack', actionId: "
                + "'wf_schemeimport', returnData: {isSuccess: true, importType: {wf_new: " + type + "CREATE'}, wf_er_01: " + type
                + "COVER'}}, importName: {新流程: " + type + "CREATE'}}, validateResults: '[{info: \"流程缺少结束节点。\"}]', "
                + "processDefinitionIds: [101]}}]");
        JSONArray infos = JSON.parseArray(params(view, 1).getString("validateResults"));
        assertEquals("流程：[wf_new]新建导入成功，默认为禁用，需手动启用", infos.getJSONObject(0).getString("info"));
        assertEquals("流程：[wf_er_01]覆盖导入成功", infos.getJSONObject(1).getString("info"));
        assertEquals("流程缺少结束节点。", infos.getJSONObject(2).getString("info"));
        assertEquals("afterImportSchemes", view.getJSONArray("customEvents").getJSONObject(0).getString("eventName"));

        // A failed import shows the returned map as the error text and refreshes the list twice.
        JSONObject failed = view(null, "[" + item("barimport") + ", {type: 'closedCallBack', actionId: 'wf_schemeimport', "
                + "returnData: {isSuccess: false}}]");
        assertEquals("{isSuccess=false}", Runs.notes(failed, "error"));
        assertEquals("[true,true]", failed.getString("refreshed"));
    }

    @Test
    public void exportZipsTheSchemesOfTheRows() throws Exception {
        // Export is clicked, then the file-name dialog closes and returns schemes as the name.
        String events = "[" + item("barexport") + ", {type: 'closedCallBack', actionId: 'wf_modifyexportfilename', returnData: 'schemes'}]";
        JSONObject out = run("[101, 103]", events, f -> { });
        JSONObject view = out.getJSONObject("view");
        // The name dialog's default key is the first row's number followed by the row count in
        // parentheses.
        assertEquals("wf_er_01(2)", params(view, 0).getString("key"));
        JSONObject file = out.getJSONObject("changed").getJSONArray("bos_tempfile").getJSONObject(0);
        assertEquals(file.get("url"), view.getJSONArray("urls").get(0));
        List<String> entries = new ArrayList<>();
        // The temp file's content is a Base64-encoded zip. It holds one XML per definition, named
        // by number and listed in row order.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(file.getString("content"))))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        assertEquals("[wf_er_01.xml, bf_sale.xml]", entries.toString());
        // No schemes.zip is left in the working directory.
        assertFalse(new File("schemes.zip").exists());
        assertEquals("导出成功。", Runs.notes(view, "success"));
        assertTrue(log(out).contains("共导出2个流程(及方案)：wf_er_01.xml(101)、bf_sale.xml(103)"));

        assertEquals("请选中一行再进行操作。", Runs.notes(view("[]", click("barexport")), "tip"));
        // With 999 not found, export reports an error and writes no temp file.
        JSONObject missing = run("[101, 999]", events, f -> { });
        assertEquals("导出流程动态方案的信息不能为空。", Runs.notes(missing.getJSONObject("view"), "error"));
        assertNull(missing.getJSONObject("changed").get("bos_tempfile"));
    }

    @Test
    public void validateShowsTheFindingsOrThatAllPassed() {
        // Validating 101 and 102 passes the findings to the dialog as validateResults, each with a
        // description, info, object name and title. 101 alone passes.
        JSONObject view = view("[101, 102]", click("barvalidate"));
        assertEquals("[{\"defaultDescription\":\"wf_er_01\",\"info\":\"流程缺少结束节点。\",\"objName\":\"报销审批\",\"title\":\"报销审批\"},"
                + "{\"defaultDescription\":\"wf_er_01\",\"info\":\"连线的起点或终点不存在。\",\"objName\":\"f1\",\"title\":\"报销审批\"}]",
                params(view, 0).getString("validateResults"));
        assertEquals("校验通过。", Runs.notes(view("[101]", click("barvalidate")), "success"));
        assertEquals("您没有流程的“校验”权限。", Runs.notes(view("[101]", click("barvalidate"), DENY), "tip"));
    }

    @Test
    public void modificationRecordsAndVersionDiffsReuseTheirTabs() {
        String records = item("viewmodificationrecords") + ", " + item("compareversiondifferences");
        // Clicking the pair twice opens the modify log and the version comparison once each; the
        // repeat reuses both tabs through form actions on their page ids.
        JSONObject view = view("[101]", "[" + records + ", " + records + "]");
        assertEquals("wf_modelmodifylog", shown(view, 0, "billFormId"));
        assertEquals(JSON.parseObject("{parentPage: 'manageCenter', procDefId: 101}"), params(view, 1));
        assertEquals("[\"" + shown(view, 0, "pageId") + "\",\"" + shown(view, 1, "pageId") + "\"]", view.getString("formActions"));
        // With nothing selected, each of the two actions adds its own tip, and the two notes are
        // concatenated.
        assertEquals("请选择一行数据，您当前选择了[0]行。请选择一行数据，您当前选择了[0]行。", Runs.notes(view("[]", "[" + records + "]"), "tip"));
    }

    @Test
    public void syncRunsTheJobAndReportsItsResult() {
        String events = "[" + item("synctoide") + ", {type: 'closedCallBack', actionId: 'taskcloseback'}]";
        // Sync opens the task progress form, and after it closes the success note is shown and
        // both models are written to wf_model.
        JSONObject out = run("[{pk: 101, number: 'wf_er_01'}, {pk: 103, number: 'bf_sale'}]", events, f -> { });
        assertEquals("sch_taskprogress", shown(out.getJSONObject("view"), 0, "formId"));
        assertEquals("同步成功。", Runs.notes(out.getJSONObject("view"), "success"));
        assertEquals(2, out.getJSONObject("changed").getJSONArray("wf_model").size());

        // A definition that does not exist fails the job, and the reason is quoted in the error.
        JSONObject missing = view("[{pk: 101, number: 'wf_er_01'}, {pk: 999, number: 'wf_x'}]", events);
        assertEquals("操作失败，原因：“流程定义[999]不存在。”。", Runs.notes(missing, "error"));
        // Two versions with the same number cannot be synced together.
        assertEquals("同一流程一次只能选择一个版本同步至设计中心。", Runs.notes(view("[{pk: 101, number: 'wf_er_01'}, "
                + "{pk: 102, number: 'wf_er_01'}]", click("synctoide")), "tip"));
        // An empty selection gives a tip and logs a call with synctoide as its third argument.
        JSONObject none = run("[]", click("synctoide"), f -> { });
        assertEquals("请选择要执行的数据。", Runs.notes(none.getJSONObject("view"), "tip"));
        assertEquals("synctoide", none.getJSONArray("log").getJSONObject(0).getJSONArray("args").getString(2));
    }
}
