// Stand-in for the workflow engine: shows approval opinions as HTML (special characters escaped, line
// breaks as <br/>).
package kd.bos.workflow.engine.impl.util;

import java.util.List;

import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;

public class ApprovalRecordHtmlAdapter {
    public static String adaptHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r\n", "<br/>").replace("\n", "<br/>");
    }

    /** The records with their messages adapted. */
    public static List<ApprovalHistoryRecord> approvalHistoryRecordsHtmlAdapter(List<ApprovalHistoryRecord> records) {
        if (records != null) {
            for (ApprovalHistoryRecord record : records) {
                record.setMessage(adaptHtml(record.getMessage()));
            }
        }
        return records;
    }
}
