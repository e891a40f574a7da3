package kd.bos.workflow.design.plugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfAdminUtil;

/**
 * Who may see the flowchart of a process instance: workflow administrators and managers, the one who
 * started the instance (wf_hiprocinst starterid) and those who handled one of its tasks (wf_hitaskinst
 * assigneeid).
 */
public class ViewFlowChartPermComponent {

    private static final String HIPROCINST = "wf_hiprocinst";

    private IFormView view;

    public ViewFlowChartPermComponent() {
    }

    public ViewFlowChartPermComponent(IFormView view) {
        this.view = view;
    }

    /**
     * The view the check is made for.
     */
    public ViewFlowChartPermComponent setView(IFormView view) {
        this.view = view;
        return this;
    }

    /**
     * May the current user see the sub-process that the node called? The instances the node called
     * (callactivityid) decide; before the node called one, the calling instance does.
     */
    public boolean cellHasPerm(String cellId, Long procInstId) {
        QFilter[] filters = {new QFilter("superprocessinstanceid", "=", procInstId), new QFilter("callactivityid", "=", cellId)};
        DynamicObjectCollection called = QueryServiceHelper.query(HIPROCINST, "id", filters);
        if (called.isEmpty()) {
            return processInstanceHasPerm(procInstId);
        }
        for (DynamicObject subProcInst : called) {
            if (processInstanceHasPerm(subProcInst.getLong("id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * May the current user see the flowchart of this instance?
     */
    public boolean processInstanceHasPerm(Long procInstId) {
        long userId = RequestContext.get().getCurrUserId();
        if (WfAdminUtil.isWfManager(userId) || WfAdminUtil.controlBtnByAdmin(userId)) {
            return true;
        }
        QFilter[] started = {new QFilter("id", "=", procInstId), new QFilter("starterid", "=", userId)};
        QFilter[] handled = {new QFilter("processinstanceid", "=", procInstId), new QFilter("assigneeid", "=", userId)};
        return QueryServiceHelper.exists(HIPROCINST, started) || QueryServiceHelper.exists("wf_hitaskinst", handled);
    }
}
