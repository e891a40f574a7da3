package kd.bos.workflow.taskcenter.plugin.data;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * Permission checks of the task-centre pages.
 */
public class TCCheckPermUtil {

    private TCCheckPermUtil() {
    }

    /**
     * True when the current user is the assignor of the delegation setting on the view; otherwise
     * it tells the user so.
     */
    public static boolean checkDelegateOwner(IFormView view) {
        DynamicObject assignor = (DynamicObject) view.getModel().getValue("assignorid");
        if (assignor != null && String.valueOf(assignor.getPkValue()).equals(RequestContext.get().getUserId())) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("只能设置自己作为委托人的委托。", "TCCheckPermUtil_1", "bos-wf-formplugin"));
        return false;
    }
}
