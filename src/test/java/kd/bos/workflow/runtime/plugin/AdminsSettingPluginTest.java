/*
 * Checks the workflow administrator form through two run files: a new record and a saved record
 * being opened. The newRecord helper reruns the new-record file with a list of events, and rows
 * reads one entry grid of the resulting model. Events run in list order, so later events act on
 * rows that earlier ones added, focused or changed. A save is validated before the stamping step
 * and the change logging, and each step has its own test.
 */
package kd.bos.workflow.runtime.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The workflow administrator base data wf_administrator.
 */
public class AdminsSettingPluginTest {

    /**
     * Events are fastjson text; unquoted keys and single quotes are accepted.
     */
    private static JSONObject newRecord(String events) {
        return Runs.run(Runs.withEvents(Runs.load("admin-settings-new"), events));
    }

    private static JSONArray rows(JSONObject result, String entry) {
        return result.getJSONObject("model").getJSONArray(entry);
    }

    @Test
    public void pickersGetTheirParameters() {
        // The user picker gets the external user type, and the org picker gets the function id 02.
        JSONObject result = newRecord("[{type:'beforeF7Select',key:'userid'},{type:'beforeF7Select',key:'orgid'}]");
        JSONArray f7 = result.getJSONObject("view").getJSONArray("f7");
        assertEquals("all", f7.getJSONObject(0).getJSONObject("customParams").getString("externalUserType"));
        assertEquals("02", f7.getJSONObject(1).getJSONObject("customParams").getString("orgFuncId"));
    }

    @Test
    public void openingASavedRecordFillsTheForm() {
        JSONObject result = Runs.run("admin-settings-open");
        JSONObject view = result.getJSONObject("view");
        // The org type combo offers only three types, each shown by its name.
        assertEquals("{\"01\":\"财务\",\"02\":\"采购\",\"15\":\"业务单元\"}", view.getJSONObject("comboItems").getJSONObject("orgtype").toJSONString());
        assertEquals("Finance", view.getJSONObject("comboItems").getJSONObject("biztype").getString("20001"));
        // For a saved record, the type and user fields are locked.
        assertFalse(view.getJSONObject("enable").getBooleanValue("type"));
        assertFalse(view.getJSONObject("enable").getBooleanValue("userid"));
        // A saved org type that is no longer offered is blanked.
        assertEquals("15", rows(result, "orgentry").getJSONObject(0).getString("orgtype"));
        assertEquals("", rows(result, "orgentry").getJSONObject(1).getString("orgtype"));
        assertEquals("Payables,Receivables", rows(result, "appentry").getJSONObject(0).getString("appnames"));
        // Localised app names are cached under the joined app numbers, here "ap,ar", as a
        // multilingual JSON value.
        assertEquals("{\"en_US\":\"Payables,Receivables\",\"zh_CN\":\"应付,应收\"}", view.getJSONObject("pageCache").getString("ap,ar"));
        assertTrue(result.getJSONObject("model").getString("remark").startsWith("管理员具有设计中心"));
        // Filling the form on open must not mark the model as changed.
        assertFalse(result.getJSONObject("model").getBooleanValue("dataChanged"));
        assertNull(view.get("visible"));
    }

    @Test
    public void adminWhoIsNoManagerGetsReadOnlyRows() {
        JSONObject runFile = Runs.load("admin-settings-new");
        // An administrator record for the user with no manager record makes the form read-only row
        // by row and hides the add-app button.
        runFile.getJSONObject("data").put("wf_manager", new JSONArray());
        runFile.getJSONObject("data").put("wf_administrator", JSONArray.parseArray("[{id:7001,userid:1001}]"));
        // The returned object is not kept, and runFile is what runs next with the save event.
        Runs.withEvents(runFile, "[{type:'doOperation',operation:'save'}]");
        JSONObject view = Runs.run(runFile).getJSONObject("view");
        assertFalse(view.getJSONObject("enableRows").getBooleanValue("orgid#0"));
        assertFalse(view.getJSONObject("visible").getBooleanValue("addnewapp"));
        assertEquals("仅流程管理员可保存。", Runs.notes(view, "tip"));
        // The save is cancelled, and a tip says that only process managers may save.
        assertEquals("[\"save: cancelled\"]", view.getJSONArray("operations").toJSONString());
    }

    @Test
    public void newOrgRowGetsBusinessUnitType() {
        JSONObject result = newRecord("[{type:'afterAddRow',entry:'orgentry'}]");
        // The file starts with one org row, so the added row sits at index 1 and gets type 15.
        assertEquals("15", rows(result, "orgentry").getJSONObject(1).getString("orgtype"));
    }

    @Test
    public void entryRowsAreAddedAndDeleted() {
        // Adding an app row, selecting row 0 and deleting it leaves one app row whose app numbers
        // are empty. The final delete on the org grid has no selection, so it gives a tip and
        // leaves the one org row.
        JSONObject result = newRecord("[{type:'itemClick',key:'addnewapp'},{type:'selectRows',key:'appentry',selected:[0]},"
                + "{type:'itemClick',key:'deleteapp'},{type:'itemClick',key:'delete'}]");
        assertEquals(1, rows(result, "appentry").size());
        assertNull(rows(result, "appentry").getJSONObject(0).get("appnumbers"));
        assertEquals(1, rows(result, "orgentry").size());
        assertEquals("请选择要执行的数据。", Runs.notes(result.getJSONObject("view"), "tip"));
    }

    @Test
    public void pickedAppsFillTheFocusedRow() {
        JSONObject result = newRecord("[{type:'click',key:'appnames'},"
                + "{type:'closedCallBack',actionId:'wf_app_select',returnData:{appids:'20002,20003',appnumbers:'ap,ar',appnames:'应付,应收'}}]");
        JSONObject shown = result.getJSONObject("view").getJSONArray("formsShown").getJSONObject(0);
        assertEquals("wf_app_select", shown.getString("formId"));
        // The picker is opened with the focused row's business-cloud type 20001 as its parentId.
        assertEquals("20001", shown.getJSONObject("customParams").getString("parentId"));
        JSONObject row = rows(result, "appentry").getJSONObject(0);
        assertEquals("20002,20003", row.getString("appids"));
        assertEquals("ap,ar", row.getString("appnumbers"));
        // The returned names are cached under the returned app numbers, only in zh_CN here.
        assertEquals("{\"zh_CN\":\"应付,应收\"}", result.getJSONObject("view").getJSONObject("pageCache").getString("ap,ar"));

        // The new app row at index 1 has no business-cloud type, so clicking its names gives a tip
        // and opens no picker.
        JSONObject noType = newRecord("[{type:'itemClick',key:'addnewapp'},{type:'selectRows',key:'appentry',focus:1},{type:'itemClick',key:'appnames'}]");
        assertEquals("请选择业务云类型。", Runs.notes(noType.getJSONObject("view"), "tip"));
        assertNull(noType.getJSONObject("view").get("formsShown"));
    }

    @Test
    public void changedBizTypeOrClearedNamesClearTheApps() {
        // A changed business-cloud type blanks the row's app names, ids and numbers.
        JSONObject result = newRecord("[{type:'propertyChanged',key:'biztype',value:'20009',row:0}]");
        JSONObject row = rows(result, "appentry").getJSONObject(0);
        assertEquals("", row.getString("appnames"));
        assertEquals("", row.getString("appids"));
        assertEquals("", row.getString("appnumbers"));

        // Clearing the names blanks the ids and numbers but keeps the business-cloud type.
        row = rows(newRecord("[{type:'propertyChanged',key:'appnames',value:'',row:0}]"), "appentry").getJSONObject(0);
        assertEquals("20001", row.getString("biztype"));
        assertEquals("", row.getString("appids"));
        assertEquals("", row.getString("appnumbers"));
    }

    @Test
    public void saveIsValidatedThenStamped() {
        JSONObject runFile = Runs.load("admin-settings-new");
        // With no user and an org row without a type, validation fails and names both missing
        // fields. No dates are stamped.
        runFile.getJSONObject("model").put("userid", null);
        runFile.getJSONObject("model").put("orgentry", JSONArray.parseArray("[{orgid:301}]"));
        JSONObject result = Runs.run(Runs.withEvents(runFile, "[{type:'doOperation',operation:'save'}]"));
        assertEquals("“人员 职能类型 ”不能为空，请设置。", Runs.notes(result.getJSONObject("view"), "error"));
        assertNull(result.getJSONObject("model").get("createdate"));

        runFile = Runs.load("admin-settings-new");
        // User 2003 already holds an administrator record in the same org scope, so the save
        // fails.
        runFile.getJSONObject("model").put("userid", 2003);
        result = Runs.run(Runs.withEvents(runFile, "[{type:'doOperation',operation:'save'}]"));
        assertEquals("该用户已存在于组织范围下。", Runs.notes(result.getJSONObject("view"), "error"));

        // Before a valid save, the created and modified dates are stamped with the same value.
        result = newRecord("[{type:'beforeDoOperation',operation:'save'}]");
        assertNotNull(result.getJSONObject("model").get("createdate"));
        assertEquals(result.getJSONObject("model").get("createdate"), result.getJSONObject("model").get("modifydate"));
    }

    @Test
    public void savedChangesAreLoggedAndTheCacheCleared() {
        // The new org row 1 gets org 301 before the save. The save then writes two administrator
        // records, logs the change and clears the user's admin cache.
        JSONObject result = newRecord("[{type:'afterAddRow',entry:'orgentry'},{type:'propertyChanged',key:'orgid',value:301,row:1},"
                + "{type:'doOperation',operation:'save'}]");
        JSONArray log = result.getJSONArray("log");
        JSONArray changeLog = log.getJSONObject(0).getJSONArray("args");
        assertEquals("wf_administrator", changeLog.getString(1));
        // The change log text starts with the saved record's id in brackets.
        assertTrue(changeLog.getString(4).startsWith("编码为[" + result.getJSONObject("model").getString("id") + "]的数据变更"));
        // The cache is cleared for user 2002, passed as a string.
        assertEquals("{\"call\":\"removeWfAdminCache\",\"args\":[\"2002\"]}", log.getJSONObject(1).toJSONString());
        assertEquals(2, result.getJSONObject("changed").getJSONArray("wf_administrator").size());
        assertTrue(result.getJSONObject("view").getBooleanValue("closed"));
    }
}
