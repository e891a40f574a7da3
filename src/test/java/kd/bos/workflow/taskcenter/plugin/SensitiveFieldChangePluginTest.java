/*
 * Runs the sensitive-field run file on the PC form, then on edited run files for the mobile form
 * and for a run without params. It checks the texts written to the model and the info returned
 * when the dialog is confirmed.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The sensitive-field dialogs wf_sensitivfiledchange (PC) and wf_sensitivfiledmobile.
 */
public class SensitiveFieldChangePluginTest {

    @Test
    public void showsTheChangedFieldsOnPcAndOneMessageOnMobile() {
        JSONObject model = Runs.run("sensitive-field").getJSONObject("model");
        assertEquals("系统检测到以下字段的值发生变化：|金额、收款人", model.getString("text11") + "|" + model.getString("text1"));
        assertTrue(model.getString("text").startsWith("关键字段的值已经发生变化"));
        JSONObject mobile = Runs.load("sensitive-field");
        mobile.put("form", "wf_sensitivfiledmobile");
        // On the mobile form the single textfield carries one message instead of the PC field
        // list.
        assertTrue(Runs.run(mobile).getJSONObject("model").getString("textfield").startsWith("系统检测到关键字段的值发生变化"));
        JSONObject noParam = Runs.load("sensitive-field");
        noParam.remove("params");
        // Without params no changed field names are known, so text1 is absent rather than empty.
        assertNull(Runs.run(noParam).getJSONObject("model").get("text1"));
    }

    @Test
    public void confirmReturnsTheInfoAndCloses() {
        JSONObject view = Runs.run("sensitive-field").getJSONObject("view");
        // The returned info is JSON text with a space after the colon, so this contains check
        // depends on that exact formatting.
        assertTrue(view.getJSONObject("returnData").getString("sensitivefieldinfo").contains("\"changeFieldNames\": \"金额、收款人\""));
        assertTrue(view.getBooleanValue("closed"));
    }
}
