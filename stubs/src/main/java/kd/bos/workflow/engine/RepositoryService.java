// Stand-in for the workflow engine: models, definitions and stored entities, read from the store.
package kd.bos.workflow.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;

public class RepositoryService {
    /** The engine's bean type of each stored entity. */
    private static final Map<String, Class<?>> TYPES = new HashMap<>();

    static {
        TYPES.put("wf_execution", ExecutionEntity.class);
        TYPES.put("wf_hiprocinst", HistoricProcessInstanceEntity.class);
        TYPES.put("wf_processcagetory", ProcessCategoryEntity.class);
    }

    @SuppressWarnings("unchecked")
    private static <T> T bean(String entity, DynamicObject row) {
        Class<?> type = TYPES.get(entity);
        return (T) (type == null ? row : Store.toBean(row, type));
    }

    public <T> T findEntityById(Long id, String entity) {
        DynamicObject row = Store.find(entity, id);
        return row == null ? null : bean(entity, row);
    }

    public <T> T findEntityById(Long id, String entity, String fields) {
        return findEntityById(id, entity);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findEntitiesByFilters(String entity, QFilter[] filters, String fields, String orderBy) {
        List<Object> result = new java.util.ArrayList<>();
        for (DynamicObject row : Store.query(entity, filters)) {
            result.add(bean(entity, row));
        }
        return (List<T>) result;
    }

    public <T> List<T> findEntitiesByFilters(String entity, QFilter[] filters) {
        return findEntitiesByFilters(entity, filters, null, null);
    }

    public Long getEntityCountByFilter(String entity, QFilter[] filters) {
        return (long) Store.query(entity, filters).size();
    }

    public List<ProcessCategoryEntity> getProcateByParentId(Long parentId, String orderBy) {
        return findEntitiesByFilters("wf_processcagetory", new QFilter[] {new QFilter("parentid", "=", parentId)});
    }

    /** The model of a definition (or of an instance's definition): store entity wf_processdefinition. */
    public BpmnModel getBpmnModel(Long procDefId, Long procInstId) {
        Long defId = procDefId;
        if (defId == null && procInstId != null) {
            DynamicObject execution = Store.find("wf_execution", procInstId);
            defId = execution == null ? null : execution.getLong("processDefinitionId");
        }
        DynamicObject definition = Store.find("wf_processdefinition", defId);
        if (definition == null) {
            return null;
        }
        BpmnModel model = new BpmnModel();
        model.getMainProcess().setProcessType(definition.getString("processType"));
        return model;
    }

    /** NOTEXIST without a running instance; else the instance's handleState, if it has one. */
    public ProcessInstanceHandleState isProcessInstanceHandled(Long procInstId) {
        DynamicObject execution = Store.find("wf_execution", procInstId);
        if (execution == null) {
            return ProcessInstanceHandleState.NOTEXIST;
        }
        String state = execution.getString("handleState");
        return state == null ? null : ProcessInstanceHandleState.valueOf(state);
    }
}
