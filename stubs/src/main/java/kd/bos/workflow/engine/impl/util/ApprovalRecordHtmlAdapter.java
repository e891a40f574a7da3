// Stand-in for the workflow engine: makes an approval opinion safe to show as HTML: markup characters are
// escaped and line breaks become <br/>.
package kd.bos.workflow.engine.impl.util;

public class ApprovalRecordHtmlAdapter {
    public static String adaptHtml(String message) {
        if (message == null) {
            return null;
        }
        return message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\r\n", "<br/>").replace("\n", "<br/>");
    }
}
