// Stand-in for the host platform: the standard tips of list and entry actions, shown on the view.
package kd.bos.bec.engine.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.Record;

public class StandardTips {
    private final IFormView view;

    private StandardTips(IFormView view) {
        this.view = view;
    }

    public static StandardTips view(IFormView view) {
        return new StandardTips(view);
    }

    public void notSelectRow() {
        view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "StandardTips_1", "bos-bec-engine"));
    }

    public void selectMultiRow(int count) {
        view.showTipNotification(String.format(ResManager.loadKDString("请选择一行数据，您当前选择了[%s]行。", "StandardTips_2", "bos-bec-engine"), count));
    }

    /** The summary of a batch action from its per-item success and failure messages. */
    public void batchOptionMsg(String handleName, List<String> successList, List<String> failList) {
        int succeeded = successList == null ? 0 : successList.size();
        batchOptionMsg(handleName, succeeded + (failList == null ? 0 : failList.size()), failList);
    }

    public void batchOptionMsg(String handleName, int total, List<String> failList) {
        int failed = failList == null ? 0 : failList.size();
        String title = new BatchStandardTipsTitleBuilder().setHandleName(handleName).setTotal(total).setSuccessCount(total - failed).setFailCount(failed).build();
        view.showMessage(title, failed == 0 ? null : String.join("", failList), null);
    }

    /** A batch summary whose details open in the given form. */
    public void batchOptionMsg(String title, String content, FormShowParameter detail) {
        view.showMessage(title, content, null);
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("formId", detail.getFormId());
        shown.put("customParams", detail.getCustomParams());
        Record.of(view).add("messageDetails", shown);
    }

    /** The failures of a batch, one per line. */
    public static String batchOptionMsgContent(List<String> failTips) {
        return String.join("\n", failTips);
    }
}
