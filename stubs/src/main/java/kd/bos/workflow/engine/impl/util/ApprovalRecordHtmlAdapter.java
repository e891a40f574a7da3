// Stand-in for the workflow engine: makes approval texts safe to show: filterHtml removes scripts and HTML
// tags; adaptHtml escapes markup characters and turns line breaks into <br/>.
package kd.bos.workflow.engine.impl.util;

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
}
