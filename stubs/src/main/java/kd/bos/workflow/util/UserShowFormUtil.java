// Stand-in for the workflow engine: the user picker shows only users of the current user's base type.
package kd.bos.workflow.util;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;

public class UserShowFormUtil {
    /** The filter on users of the current user's base type (bos_user usertype), or null when the type is unknown. */
    public static QFilter getUserFilterByCurUserType() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Integer type = UserServiceHelper.getUserBaseTypeByIds(Collections.singletonList(userId)).get(userId);
        return type == null ? null : new QFilter("usertype", "=", type);
    }

    /** Adds the user-type filter to the filters and puts them all on the picker; false (with a tip) when the type is unknown. */
    public static boolean setUserFormShowParameter(FormShowParameter parameter, List<QFilter> qFilters, IFormView view) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Integer type = UserServiceHelper.getUserBaseTypeByIds(Collections.singletonList(userId)).get(userId);
        if (type == null) {
            view.showTipNotification(ResManager.loadKDString("无法确定您的人员类型，请及时联系管理员处理。", "UserShowFormUtil_1", "bos-wf-formplugin"));
            return false;
        }
        QFilter filter = new QFilter("usertype", "=", type);
        qFilters.add(filter);
        if (parameter instanceof ListShowParameter) {
            ((ListShowParameter) parameter).getListFilterParameter().getQFilters().addAll(qFilters);
        }
        return true;
    }
}
