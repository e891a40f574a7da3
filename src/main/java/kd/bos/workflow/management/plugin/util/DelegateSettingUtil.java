package kd.bos.workflow.management.plugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.task.delegatesetting.DelegateStatusEnum;

/**
 * Helpers of the delegation-setting pages and tasks.
 */
public class DelegateSettingUtil {

    private static final String MSG_CENTER = "wf_msg_center";

    private DelegateSettingUtil() {
    }

    /**
     * True when the delegation page was opened from the message centre: its parent view, or the
     * view that opened the parent, is the message centre.
     */
    public static boolean isOpenFromMessageCenter(IFormView parentView) {
        if (parentView == null) {
            return false;
        }
        IFormView grandParent = parentView.getParentView();
        return MSG_CENTER.equalsIgnoreCase(parentView.getFormShowParameter().getFormId())
                || grandParent != null && MSG_CENTER.equalsIgnoreCase(grandParent.getFormShowParameter().getFormId());
    }

    /**
     * True when the delegation would close a ring with the enabled settings; the message is shown
     * on the view.
     */
    public static boolean existDelegateRing(Long delegateId, Long assignorId, Long trusteeId, IFormView view, boolean flag) {
        Map<String, Object> result = existDelegateRing(delegateId, assignorId, trusteeId, flag);
        if ((Boolean) result.get("reslut")) {
            view.showErrorNotification((String) result.get("message"));
            return true;
        }
        return false;
    }

    /**
     * Whether the delegation from assignor to trustee closes a ring with the other enabled
     * settings: the trustee already delegates, directly or through others, to the assignor. A null
     * assignor or trustee is read from the stored setting delegateId. The flag tells a check on
     * enabling (true) from one on saving (false); both compare with the other enabled settings.
     * Gives "reslut" (Boolean) and "message".
     */
    public static Map<String, Object> existDelegateRing(Long delegateId, Long assignorId, Long trusteeId, boolean flag) {
        if (assignorId == null || trusteeId == null) {
            DynamicObject setting = QueryServiceHelper.queryOne("wf_delegatesetting", "assignorid,trusteeid",
                    new QFilter[] {new QFilter("id", "=", delegateId)});
            assignorId = setting == null ? null : setting.getLong("assignorid");
            trusteeId = setting == null ? null : setting.getLong("trusteeid");
        }
        Map<Long, List<Long>> delegations = new HashMap<>();
        QFilter enabled = new QFilter("status", "=", DelegateStatusEnum.ENABLE.getNumber()).and(new QFilter("id", "<>", delegateId));
        for (DynamicObject other : QueryServiceHelper.query("wf_delegatesetting", "assignorid,trusteeid", new QFilter[] {enabled})) {
            delegations.computeIfAbsent(other.getLong("assignorid"), k -> new ArrayList<>()).add(other.getLong("trusteeid"));
        }
        List<Long> next = new ArrayList<>();
        next.add(trusteeId);
        Set<Long> seen = new HashSet<>();
        boolean ring = false;
        while (!ring && !next.isEmpty()) {
            Long user = next.remove(0);
            ring = user != null && user.equals(assignorId);
            if (user != null && seen.add(user) && delegations.containsKey(user)) {
                next.addAll(delegations.get(user));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("reslut", ring);
        result.put("message", ring ? String.format(ResManager.loadKDString("受托人[%1$s]已直接或间接委托给委托人[%2$s]，不能形成委托环。",
                "DelegateSettingUtil_1", "bos-wf-formplugin"), userName(trusteeId), userName(assignorId)) : null);
        return result;
    }

    private static String userName(Long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter[] {new QFilter("id", "=", userId)});
        return user == null ? String.valueOf(userId) : user.getString("name");
    }
}
