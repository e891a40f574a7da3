// Stand-in for the workflow engine: checks on delegation settings (store entity wf_delegatesetting) and on
// delegated tasks (wf_identitylink rows of type "trustee").
package kd.bos.workflow.engine.task;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.task.delegatesetting.DelegateStatusEnum;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class TaskDelegateUtil {
    private static final String[] SAME = {"assignorid", "trusteeid", "scope", "processdefinitionid", "delegatenodeid", "entrabillid",
        "delegaterule", "starttime", "endtime"};

    /** True when another enabled setting has the same assignor, trustee, scope, target, rule and period. */
    public static boolean existSameDelegateSetting(Long delegateId) {
        DynamicObject setting = Store.find("wf_delegatesetting", delegateId);
        if (setting == null) {
            return false;
        }
        QFilter filter = new QFilter("id", "<>", delegateId).and(new QFilter("status", "=", DelegateStatusEnum.ENABLE.getNumber()));
        for (DynamicObject other : Store.query("wf_delegatesetting", new QFilter[] {filter})) {
            boolean same = true;
            for (String field : SAME) {
                same &= Objects.equals(key(setting.get(field)), key(other.get(field)));
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    private static String key(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "".equals(value) ? null : value.toString();
    }

    /** True when the task is delegated to a trustee and the user is not one of its trustees. */
    public static boolean isContainDeleTaskAndNotTrustee(Long taskId, long userId) {
        boolean delegated = false;
        for (IdentityLinkEntity link : ServiceFactory.getService(WorkflowService.class).getRuntimeService().getIdentityLinksByTaskId(taskId)) {
            if ("trustee".equals(link.getType())) {
                if (link.getUserId() != null && link.getUserId() == userId) {
                    return false;
                }
                delegated = true;
            }
        }
        return delegated;
    }

    /** True when the task is delegated to the user (the user is one of its trustees). */
    public static boolean isDelegateTask(Long taskId, Long userId) {
        for (IdentityLinkEntity link : ServiceFactory.getService(WorkflowService.class).getRuntimeService().getIdentityLinksByTaskId(taskId)) {
            if ("trustee".equals(link.getType()) && link.getUserId() != null && link.getUserId().equals(userId)) {
                return true;
            }
        }
        return false;
    }
}
