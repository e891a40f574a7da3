// Stand-in for the workflow engine: makes approval texts safe to show: scripts and HTML tags are removed.
package kd.bos.workflow.engine.impl.util;

public class ApprovalRecordHtmlAdapter {
    public static String filterHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("(?is)<script[^>]*>.*?</script>", "").replaceAll("<[^>]*>", "");
    }
}
