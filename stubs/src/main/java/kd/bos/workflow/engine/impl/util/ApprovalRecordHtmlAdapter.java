// Stand-in for the workflow engine: makes approval texts safe to show: filterHtml removes scripts and HTML
// tags; adaptHtml escapes markup characters and turns line breaks into <br/>.
package kd.bos.workflow.engine.impl.util;

import java.util.List;

import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;

public class ApprovalRecordHtmlAdapter {
    public static String filterHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("(?is)<script[^>]*>.*?</script>", "").replaceAll("<[^>]*>", "");
    }

    public static String adaptHtml(String message) {
        if (message == null) {
            return null;
        }
        return message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\r\n", "<br/>").replace("\n", "<br/>");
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
