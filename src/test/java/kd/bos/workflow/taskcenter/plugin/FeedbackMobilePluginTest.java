/*
 * Runs the feedback-mobile run file and checks which app the page opens in and how its send step
 * warns, saves the note and closes.
 */
package kd.bos.workflow.taskcenter.plugin;

import static kd.bos.workflow.taskcenter.plugin.ApprovalPluginNewSubmitTest.at;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The mobile page wf_feedbackmobile that adds a note (附加说明) to a process instance.
 */
public class FeedbackMobilePluginTest {

    @Test
    public void opensInTheWorkflowAppUnlessTheCallerGaveOne() {
        // The default run names no app, so the page opens under wf; with appId er set in the run
        // file, view.opened reads as null.
        assertEquals("wf", at(Runs.run("feedback-mobile"), "view.opened.appId"));
        JSONObject own = Runs.load("feedback-mobile");
        own.put("appId", "er");
        assertEquals("null", at(Runs.run(own), "view.opened"));
    }

    @Test
    public void sendSavesTheNoteOnceOneIsWrittenAndCloses() {
        // A single run covers the whole flow: first the note warning, then the logged call with
        // 5001, 7001 and the note text, then a wf_feedback row created by 1001, and finally the
        // closed view.
        assertEquals("请按要求填写“附加说明”。 [\"5001\",7001,\"发票已补交\"] 1001 true", at(Runs.run("feedback-mobile"),
                "view.notifications[0].text", "log[0].args", "changed.wf_feedback[0].creatorid", "view.closed"));
    }
}
