package kd.bos.workflow.design.plugin;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.exception.WFException;

/**
 * Plug-in of the flowchart page of a process instance. It answers the page's designer control with the
 * flowchart of the instance shown: the request's (procInstId), else the one the page went on with (a sub
 * or parent process, kept in the page cache), else the page's own (custom param procInstId).
 */
public class WorkflowViewFlowchartPlugin extends AbstractWorkflowPlugin implements IWorkflowDesigner {

    private static final String PROCINSTID = "procInstId";

    /**
     * Reloads the page after the instance changed, for example after a suspend.
     */
    public void refreshPage() {
        this.getView().updateView();
    }

    @Override
    public Map<String, Object> getDesignerInitData(Map<String, Object> params) {
        Object procInstId = params.get(PROCINSTID);
        if (procInstId == null) {
            procInstId = getPageCache().get(PROCINSTID);
        }
        if (procInstId == null) {
            procInstId = getView().getFormShowParameter().getCustomParam(PROCINSTID);
        }
        HistoricProcessInstanceEntity procInst = procInstId == null ? null
                : getRepositoryService().findEntityById(Long.valueOf(procInstId.toString()), "wf_hiprocinst");
        if (procInst == null) {
            throw new WFException(String.format(ResManager.loadKDString("流程实例“%s”不存在", "WorkflowViewFlowchartPlugin_1",
                    "bos-wf-formplugin"), procInstId));
        }
        Map<String, Object> data = getRepositoryService().getFlowchartInitDataByProcInstId(procInst);
        data.put(PROCINSTID, procInstId.toString());
        return data;
    }

    /**
     * The page goes on with that instance.
     */
    @Override
    public void updateProcInstId(String procInstId, Map<String, Object> data) {
        getPageCache().put(PROCINSTID, procInstId);
    }
}
