// Stand-in for the host platform: the standard tips of list and entry actions, shown on the view.
package kd.bos.bec.engine.utils;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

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
        String title = String.format(ResManager.loadKDString("%1$s：共%2$s条，成功%3$s条，失败%4$s条。", "StandardTips_3", "bos-bec-engine"), handleName, total, total - failed, failed);
        view.showMessage(title, failed == 0 ? null : String.join("", failList), null);
    }
}
