/*
 * Tests the export file name dialog: the name arrives in a param and goes back as returnData on
 * confirm, while a name with characters outside the allowed set is refused only under Chinese.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The export file name dialog.
 */
public class WorkflowModifyExportFilenamePluginTest {

    @Test
    public void theNameComesFromTheParamAndGoesBackOnConfirm() {
        JSONObject result = Runs.run("export-filename");
        assertEquals("流程导出(报销)_2024-01", result.getJSONObject("model").getString("filename"));
        // The confirmed name is returned exactly as shown in the field.
        assertEquals("流程导出(报销)_2024-01", result.getJSONObject("view").getString("returnData"));
        assertTrue(result.getJSONObject("view").getBooleanValue("closed"));
    }

    @Test
    public void aNameWithOtherCharactersIsRefusedInChineseOnly() {
        JSONObject view = Runs.run("export-filename-badname").getJSONObject("view");
        assertEquals("“文件名称”应使用字母、中文、数字、下划线、括号或横线的组合方式。", Runs.notes(view, "error"));
        assertNull(view.get("returnData"));
        assertNull(view.get("closed"));

        JSONObject english = Runs.load("export-filename-badname");
        // Under en_US the same name with / and * passes unchanged, so the check depends on the
        // language.
        english.put("lang", "en_US");
        assertEquals("流程导出/2024*", Runs.run(english).getJSONObject("view").getString("returnData"));
    }
}
