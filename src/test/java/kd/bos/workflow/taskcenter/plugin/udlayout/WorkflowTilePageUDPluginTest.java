/*
 * Runs the approval-tile run file through PageRuns to check the tiled approval page. Each test
 * patches the audit node, the user or the data, and scripts events. It covers the coordinator
 * layout, the subscription and attachment panels, decision radios, dynamic reject targets,
 * next-node users, submission to the engine and the coordinator reply. User 1003 stands in as a
 * non-participant.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import static kd.bos.workflow.taskcenter.plugin.PageRuns.at;
import static kd.bos.workflow.taskcenter.plugin.PageRuns.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The tiled approval page wf_approvalpage_tile (run file approval-tile: task 5001 of
 * node audit1 for user 1001, coordinated by 1002; next node audit2 for 王五; submit1 passed).
 */
public class WorkflowTilePageUDPluginTest {

    /**
     * Patch prefix for the audit node, element 1 of the process definition; a property key is
     * appended to it.
     */
    private static final String AUDIT = "data.wf_processdefinition[0].elements[1].";

    /**
     * Patch that runs the page as coordinator 1002.
     */
    private static final String COORDINATOR = "{'user':'1002'}";

    private static final String REJECT = "{'type':'propertyChanged','key':'designradiogroupfield','value':'Reject'}";

    /**
     * Two events filled in by String.format: the opinion text is set on msg_approval, then the
     * named button is clicked.
     */
    private static final String SUBMIT = "{'type':'propertyChanged','key':'msg_approval','value':'%s'},{'type':'click','key':'%s'}";

    @Test
    public void coordinatorGetsTheCoordinateLayoutWithHisAttachments() {
        // The coordinator sees neither the decision radios nor the submit button, gets the
        // coordinate labels, and has attachment 801 in the model.
        assertEquals("false false {\"text\":{\"zh_CN\":\"协办处理\"}} 协办意见 协办附件 801", at(run("approval-tile", COORDINATOR, "[]"),
                "visible.decisionflexpanelap", "visible.submit_button", "controlMetadata.flexpanel_tileapproval", "texts.msglabelap",
                "texts.attachmentlabelap", "/model.attachmentpanelap[0].fbasedataid.id"));
    }

    @Test
    public void subscriptionShowsForAYunzhijiaTaskOnly() {
        assertEquals("null", at(run("approval-tile", "{}", "[]"), "visible.subscribepanel"));
        // Setting the audit node's type to YunzhijiaTask shows the subscription panel; otherwise
        // its visibility is never set.
        assertEquals("true", at(run("approval-tile", "{'" + AUDIT + "type':'YunzhijiaTask'}", "[]"), "visible.subscribepanel"));
    }

    @Test
    public void processAttachmentsShowWhenTheNodeAllowsThem() {
        assertEquals("true", at(run("approval-tile", "{}", "[]"), "visible.attachmentpanel"));
        assertEquals("false", at(run("approval-tile", "{'" + AUDIT + "allowUploadProcAttach':false}", "[]"), "visible.attachmentpanel"));
    }

    @Test
    public void decisionRadiosAreDrawnWithTheDefaultChosen() {
        // There are three decision items, with item 1 holding Reject; the default Consent is
        // preselected and the next-node user link is visible.
        assertEquals("3 Reject Consent true", at(run("approval-tile", "{}", "[]"), "controlMetadata.decisionflexpanelap.items.size()",
                "controlMetadata.decisionflexpanelap.items[1].value", "/model.designradiogroupfield", "visible.show_next_node_user"));
        // With no option marked default the page still opens with its radios, none chosen: a submit asks for one.
        assertEquals("null 3 null 请检查是否选中决策项。", at(run("approval-tile", "{'" + AUDIT + "decisionOptions[0].defaultDecision':false}",
                "[" + String.format(SUBMIT, "x", "submit_button") + "]"), "/error", "controlMetadata.decisionflexpanelap.items.size()",
                "/model.designradiogroupfield", "notifications[0].text"));
    }

    @Test
    public void rejectShowsTheTargetsOfADynamicRejectUnlessNotAParticipant() {
        // dynamicReject together with one history activity for submit1 makes submit1 the reject
        // target, and it is preselected in the combo.
        String dynamic = "{'" + AUDIT + "dynamicReject':true,'data.wf_hiactinst':[{'id':1,'processInstanceId':3001,'activityId':'submit1'}]}";
        assertEquals("true false {\"submit1\":\"提交\"} submit1", at(run("approval-tile", dynamic, "[" + REJECT + "]"), "visible.backtoflexpanelap",
                "visible.nextnodeflexpanelap", "comboItems.backtocombofield", "/model.backtocombofield"));
        // A non-participant's reject choice is refused with a notification, and no combo items are
        // filled.
        assertEquals("您不是当前任务的参与人，不能操作。 null", at(run("approval-tile", "{'user':'1003'}", "[" + REJECT + "]"), "notifications[0].text",
                "comboItems"));
    }

    @Test
    public void nextNodeUsersAreShownOnRequestOfAParticipant() {
        String click = "[{'type':'click','key':'show_next_node_user'}]";
        // The next-node line joins the node name and its user, as in 财务审批（王五）.
        assertEquals("财务审批（王五） true", at(run("approval-tile", "{}", click), "/model.entryentity_nextnode[0].nextnodetext", "visible.flexpanelap1"));
        assertEquals("您不是当前任务的参与人，不能操作。 0", at(run("approval-tile", "{'user':'1003'}", click), "notifications[0].text",
                "/model.entryentity_nextnode.size()"));
    }

    @Test
    public void decisionIsSubmittedToTheEngineWithOpinionAndRejectTarget() {
        // With a trustee link for 1002 on task 5001 in the data, the events also answer the
        // submitDeleTaskRecall confirmation with OK.
        String delegated = "{'data.wf_identitylink':[{'id':1,'taskId':5001,'type':'trustee','userId':1002}]}";
        String events = "[" + String.format(SUBMIT, "同意报销", "submit_button") + ",{'type':'confirmCallBack','callbackId':'submitDeleTaskRecall','result':'OK'}]";
        // Log entry 1 is the engine call carrying the decision; the task then moves to audit2 for
        // 1003, and the parent receives the success notice after the page closes.
        assertEquals("updateBillAndComplete 5001 approve Consent 同意报销 audit2 1003 true 同意成功。", at(run("approval-tile", delegated, events),
                "/log[1].call", "/log[1].args[0]", "/log[1].args[1].auditType", "/log[1].args[1].auditNumber", "/changed.wf_hitaskinst[1].auditMessage",
                "/changed.wf_task[0].taskDefinitionKey", "/changed.wf_task[0].participants", "closed", "/parent.notifications[0].text"));
        events = "[" + REJECT + "," + String.format(SUBMIT, "重填", "submit_button") + "]";
        // Rejecting sends nextNodeId submit1 and hands the task back to 1000.
        assertEquals("reject submit1 1000", at(run("approval-tile", "{}", events), "/log[1].args[1].auditType", "/log[1].args[1].nextNodeId",
                "/changed.wf_task[0].participants"));
        // When the Reject decision has no reject options, the submit stops with a request to pick
        // a reject node.
        assertEquals("请选择“驳回节点”，若无可选节点，请联系流程管理员修改流程。", at(run("approval-tile",
                "{'" + AUDIT + "decisionOptions[1].rejectOptions':null}", events), "notifications[0].text"));
        // Clearing the radio to an empty value makes the submit ask for a decision.
        events = "[{'type':'propertyChanged','key':'designradiogroupfield','value':''}," + String.format(SUBMIT, "x", "submit_button") + "]";
        assertEquals("请检查是否选中决策项。", at(run("approval-tile", "{}", events), "notifications[0].text"));
    }

    @Test
    public void coordinatorRepliesWithOpinionUnlessEmptyOrSuspended() {
        String events = "[" + String.format(SUBMIT, "已核对", "btnsubmit_taskcoordinate") + "]";
        // A coordinator reply logs taskCoordinateReply with the opinion, marks the record item as
        // replied and closes the page.
        assertEquals("taskCoordinateReply 已核对 true true", at(run("approval-tile", COORDINATOR, events), "/log[0].call", "/log[0].args[1]",
                "/changed.wf_approvalrecorditem[0].replied", "closed"));
        assertEquals("请按要求填写“审批意见”。", at(run("approval-tile", COORDINATOR, "[{'type':'click','key':'btnsubmit_taskcoordinate'}]"),
                "notifications[0].text"));
        // A suspensionState of 2 on the task blocks the reply even when an opinion is given.
        assertEquals("该任务为挂起状态，不能提交，请稍后再试或联系管理员解决。", at(run("approval-tile", "{'user':'1002','data.wf_task[0].suspensionState':'2'}",
                events), "notifications[0].text"));
    }
}
