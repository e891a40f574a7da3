/*
 * Holds the helpers shared by the component tests, plus tests of the designer control on the
 * designer and flowchart pages. A test loads a recorded run and either trims it with pick or
 * replaces its events with one control call through call. It runs the file through view, then
 * reads client calls with sent and first or the opened form with shown. Error paths come from
 * editing the loaded file's params, data or user before the run, so each variant differs from the
 * recording in one place.
 */
package kd.bos.workflow.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The designer control on the designer page and the flowchart page.
 */
public class WorkflowDesignerTest {

    /** The run file with the events at these positions. */
    static JSONObject pick(String run, int... events) {
        JSONObject file = Runs.load(run);
        JSONArray picked = new JSONArray();
        // Positions are kept in the order given and may repeat, so pick(run, 2, 2) replays event 2
        // twice. A position past the end throws, and with no positions the run has no events.
        Arrays.stream(events).forEach(i -> picked.add(file.getJSONArray("events").get(i)));
        file.put("events", picked);
        return file;
    }

    /** The run file with one control call as its event. */
    static JSONObject call(String run, String method, Object... args) {
        // Every built event targets the control keyed workflowdesigner. The method and args are
        // set per call, and a null arg stays a null element of the list.
        JSONObject event = JSON.parseObject("{\"type\": \"control\", \"key\": \"workflowdesigner\"}");
        event.put("method", method);
        event.put("args", Arrays.asList(args));
        // The single event is spliced in as its JSON text, so every arg must serialise with
        // fastjson.
        return Runs.withEvents(Runs.load(run), "[" + event + "]");
    }

    static JSONObject view(JSONObject runFile) {
        // Only the view part of the result is returned; tests that need the error, changed rows or
        // parent call Runs.run directly.
        return Runs.run(runFile).getJSONObject("view");
    }

    /** The arguments of the control's client calls of the method. */
    static JSONArray sent(JSONObject view, String method) {
        JSONArray args = new JSONArray();
        // Calls are matched by method name and kept in send order, each adding its whole args
        // array. When the view has no controlMethods, getJSONArray returns null and this line
        // throws. Tests that expect no client call therefore check controlMethods directly.
        view.getJSONArray("controlMethods").stream().map(c -> (JSONObject) c).filter(c -> method.equals(c.getString("method")))
                .forEach(c -> args.add(c.getJSONArray("args")));
        return args;
    }

    /** The map that the first such call sent. */
    static JSONObject first(JSONObject view, String method) {
        // Only the first matching call is read; with no match, getJSONArray(0) fails.
        JSONArray args = sent(view, method).getJSONArray(0);
        // Two argument shapes are handled. If the first arg is an array, the map is its first
        // entry, as with updateProperty's two-entry batch. Otherwise the map is the last arg, as
        // with open, whose args start with "WorkflowModel" and true.
        return args.get(0) instanceof JSONArray ? args.getJSONArray(0).getJSONObject(0) : args.getJSONObject(args.size() - 1);
    }

    static JSONObject shown(JSONObject view) {
        // Only the first form opened is returned, and a view with no formsShown makes this throw.
        return view.getJSONArray("formsShown").getJSONObject(0);
    }

    @Test
    public void loadDataOpensTheModelOrTellsWhyNot() {
        JSONObject view = view(Runs.load("designer-open"));
        assertEquals("[\"WorkflowModel\",true]", JSON.toJSONString(sent(view, "open").getJSONArray(0).subList(0, 2)));
        assertEquals("1.0", first(view, "open").getString("version"));
        assertEquals(1, sent(view, "selectProcess").size());
        assertEquals("付款子流程", first(view, "loadSubProcessData").getString("name"));
        JSONObject missing = pick("designer-open", 0);
        // Pointing params at model 7009 makes loading end in the not-found error note.
        missing.getJSONObject("params").put("modelId", "7009");
        assertEquals("初始化数据获取失败，原因：流程模型“7009”不存在或已被删除。", Runs.notes(view(missing), "error"));
    }

    @Test
    public void editsKeepTheServerDiagramInStep() {
        JSONObject view = view(Runs.load("designer-edit"));
        // The server-side diagram is kept in the page cache as modelJson text, so it is parsed
        // before childShapes is read.
        JSONArray cells = JSON.parseObject(view.getJSONObject("pageCache").getString("modelJson")).getJSONArray("childShapes");
        // Expected shape order after the recorded edits: the edges and the later nodes come after
        // lane1.
        assertEquals("[start, n2, end, lane1, e1, e2, n4, n5]", Arrays.toString(cells.stream().map(c -> ((JSONObject) c).getString("resourceId")).toArray()));
        // cells[1] is n2, whose parent is now lane1, and cells[4] is edge e1, whose target is n2.
        assertEquals("lane1 n2", cells.getJSONObject(1).getString("parent") + " " + cells.getJSONObject(4).getString("target"));
        // Connecting to an id absent from the diagram fails the run itself, so the WFException
        // text appears in the result's error field rather than as a view note.
        String error = Runs.run(call("designer-edit", "connect", "", JSON.parseObject("{\"edge\": \"{}\", \"sourceId\": \"n2\", \"targetId\": \"n9\"}"))).getString("error");
        assertTrue(error.endsWith("WFException: 节点连接出错，原因：图形中不存在节点n9。"));
    }

    @Test
    public void propertyButtonOpensItsEditorAndSendsTheNewValue() {
        JSONObject view = view(pick("designer-panel", 0, 1));
        assertEquals("需复核", shown(view).getJSONObject("customParams").getString("value"));
        assertEquals("金额超过一万需复核", first(view, "updateProperty").getString("value"));
    }

    @Test
    public void customEventsGoToTheDesignerPlugin() {
        // Three events run in turn: the panel state lands in the page cache, a form opens with the
        // process key, and an image export is sent.
        JSONObject view = view(pick("designer-panel", 2, 3, 4));
        assertEquals("expanded", view.getJSONObject("pageCache").getString("configurePanel"));
        assertEquals("报销审批", shown(view).getJSONObject("customParams").getString("key"));
        assertEquals("报销审批流程图", first(view, "exportImage").getString("fileName"));
        // The graph page's designer plug-in hears an event that the graph does not handle, and leaves it.
        assertNull(Runs.run(call("billrelation", "handleEvent", "bpm_billrelation_graph", "zoom", new JSONObject())).get("error"));
    }

    @Test
    public void changeShowsTheCellsPropertyPage() {
        JSONObject view = view(pick("designer-panel", 5));
        assertEquals("configurepanel tpl_audit", shown(view).getString("targetKey") + " " + shown(view).getJSONObject("customParams").getString("nodeTemplate"));
        // Changing to a cell id absent from the diagram yields an error note instead of a property
        // page.
        view = view(call("designer-panel", "change", "", "AuditTask", "n9", new JSONObject()));
        assertEquals("节点切换失败，原因：图形中不存在节点“n9”。", Runs.notes(view, "error"));
    }

    @Test
    public void printModelJsonSendsTheCell() {
        assertTrue(first(view(pick("designer-panel", 6)), "print").getString("json").contains("\"resourceId\":\"n2\""));
    }

    @Test
    public void pluginCallsReachTheClient() {
        JSONObject result = Runs.run("designer-push");
        JSONObject view = result.getJSONObject("view");
        // updateProperty's first arg is a two-entry array, the batched shape that first unwraps.
        assertEquals(2, sent(view, "updateProperty").getJSONArray(0).getJSONArray(0).size());
        assertEquals(Boolean.FALSE, first(view, "addNodeToDiagram").get("containable"));
        assertEquals("n2 n2", first(view, "refresh").getString("itemId") + " " + first(view, "selectNode").getString("cellId"));
        assertEquals("报销审批", first(view, "exportImage").getString("fileName"));
        // The run result also records actions on the parent form; exactly one is expected.
        assertEquals(1, result.getJSONObject("parent").getJSONArray("formActions").size());
    }

    @Test
    public void nodeRecordsCarryAuditPointsAndCoordinationFlags() {
        JSONObject records = first(view(pick("flowchart-records", 0)), "loadApprovalRecords");
        JSONObject record = records.getJSONArray("datas").getJSONObject(0);
        // The expected message keeps a literal <br/>, while the bracketed remark arrives
        // HTML-escaped.
        assertEquals("n2-latestRecords 同意<br/>&lt;金额无误&gt;", records.getString("key") + " " + record.getString("message"));
        assertEquals("7001 复核要点 1", records.getString("autoCoordinateGroupId") + " " + records.getString("datas-auditPointsTitle") + " "
                + records.getJSONArray("datas-auditPoints").size());
        // Switching the user to 1009 yields no control methods at all, and the call below for
        // unknown instance 5999 yields none either.
        JSONObject stranger = call("flowchart-records", "loadApprovalRecords", "sub1", "5001", null, false);
        stranger.put("user", "1009");
        assertNull(view(stranger).get("controlMethods"));
        assertNull(view(call("flowchart-records", "loadApprovalRecords", "n2", "5999", null, false)).get("controlMethods"));
    }

    @Test
    public void coordinationRecordsAreSentByGroupNodeOrTask() {
        // Each of the three events yields one showCoordinateInfo call. Their maps are keyed
        // autoCoordinate_7001, coordinate_5001_n2 and coordinate_6002_1001.
        JSONArray sent = sent(view(pick("flowchart-records", 1, 2, 3)), "showCoordinateInfo");
        assertEquals("已核对<br/>发票", sent.getJSONArray(0).getJSONObject(0).getJSONArray("autoCoordinate_7001").getJSONObject(0).getString("message"));
        assertEquals("赵六", sent.getJSONArray(1).getJSONObject(0).getJSONArray("coordinate_5001_n2").getJSONObject(0).getString("assignee"));
        assertTrue(sent.getJSONArray(2).getJSONObject(0).containsKey("coordinate_6002_1001"));
        // An empty task id yields a message note instead of a call.
        assertEquals("taskID不能为空，请联系管理员。", Runs.notes(view(call("flowchart-records", "showCoordinateInfo", "", "1001")), "message"));
    }

    @Test
    public void transferRecordsOpenInADialog() {
        JSONObject view = view(pick("flowchart-records", 4));
        assertEquals("wf_viewtransferrecord 6002", shown(view).getString("formId") + " " + shown(view).getJSONObject("customParams").getString("taskId"));
    }

    @Test
    public void subAndParentProcessOpenWhenTheUserMaySeeThem() {
        JSONObject view = view(pick("flowchart-subprocess", 0));
        assertEquals("5001 [\"pay\"]", first(view, "open").getString("superProcInstId") + " " + first(view, "open").getString("passedNodes"));
        JSONObject stranger = Runs.load("flowchart-subprocess");
        stranger.put("user", "1009");
        // With user 1009, the parent process is not opened; a permission tip is shown instead.
        assertEquals("没有查看对应流程图的权限您没有“父流程”的“查看”权限。", Runs.notes(view(stranger), "tip"));
        JSONObject lost = call("flowchart-subprocess", "showChildProcessInfo", "5003", "wf_flowchart");
        // The added history row makes instance 5003 exist, yet no node info is found for it, so a
        // tip replaces the open call.
        lost.getJSONObject("data").getJSONArray("wf_hiprocinst").add(JSON.parseObject("{\"id\": 5003, \"starterid\": 1001}"));
        assertEquals("未找到流程节点信息。", Runs.notes(view(lost), "tip"));
    }

    @Test
    public void chatOpensWithoutTheCurrentUser() {
        JSONObject result = Runs.run(pick("flowchart-chat", 0, 1));
        // Both the group row and the chat record list only op1002 and op1003, leaving op1001 out.
        assertEquals("op1002,op1003", result.getJSONObject("changed").getJSONArray("yzj_group").getJSONObject(0).getString("openIds"));
        assertEquals("op1002,op1003", result.getJSONObject("changed").getJSONArray("wf_yzjchat").getJSONObject(0).getString("openids"));
        // When op1001 is the only id given, no client commands are sent.
        assertNull(view(call("flowchart-chat", "openYzjChat", JSON.parseArray("[\"op1001\"]"), "x")).get("clientCommands"));
    }

    @Test
    public void customLinkOpensItsForm() {
        JSONObject shown = shown(view(pick("flowchart-chat", 2)));
        assertEquals("wf_userlabel 管理员", shown.getString("formId") + " " + shown.getJSONObject("customParams").getString("name"));
    }

    @Test
    public void billSummaryTooltipShowsTheNodesSummaryTemplate() {
        JSONObject shown = shown(view(pick("flowchart-tips", 0)));
        assertEquals("wf_summarytpl_bx ToolTips 9001 cell-n2", shown.getString("formId") + " " + shown.getString("showType") + " "
                + shown.getJSONObject("customParams").getString("businessKey") + " " + shown.getJSONObject("custParam").getString("elementId"));
        JSONObject noCfg = pick("flowchart-tips", 0);
        // Setting the summary config's scene to mobile makes the lookup miss, which gives the
        // not-found-or-scene-mismatch error.
        noCfg.getJSONObject("data").getJSONArray("wf_mbillsummary_cfg").getJSONObject(0).put("scene", "mobile");
        assertEquals("节点上的业务流侧边栏单据摘要(sum_bx)不存在或使用场景不匹配，请自行检查。", Runs.notes(view(noCfg), "error"));
        JSONObject noSummary = pick("flowchart-tips", 0);
        // Removing bizFlowBillSummary from the definition's first element gives a different error
        // that asks for the setting.
        noSummary.getJSONObject("data").getJSONArray("wf_processdefinition").getJSONObject(0).getJSONArray("elements").getJSONObject(0).remove("bizFlowBillSummary");
        assertEquals("请按要求配置节点上的“业务流侧边栏单据摘要”。", Runs.notes(view(noSummary), "error"));
    }

    @Test
    public void floatLayerTooltipShowsWhileTheBillExists() {
        JSONObject shown = shown(view(pick("flowchart-tips", 1)));
        assertEquals("bpm_floatlayertpl_default 5001", shown.getString("formId") + " " + shown.getJSONObject("customParams").getString("procInstId"));
        JSONObject noBill = pick("flowchart-tips", 1);
        // Without er_bill rows, no tooltip form is shown.
        noBill.getJSONObject("data").remove("er_bill");
        assertNull(view(noBill).get("formsShown"));
        // A showFormByTips call with empty params gets the params-required error note.
        assertEquals("控件“workflowdesigner”显示tips属性params不能为空。", Runs.notes(view(call("flowchart-tips", "showFormByTips", "", "e", "hover")), "error"));
    }
}
