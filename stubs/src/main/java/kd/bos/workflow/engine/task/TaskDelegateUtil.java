// Stand-in for the workflow engine: checks on delegation settings (store entity wf_delegatesetting).
package kd.bos.workflow.engine.task;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.task.delegatesetting.DelegateStatusEnum;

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
}
