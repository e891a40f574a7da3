// Stand-in for the workflow engine: models, definitions and stored entities, read from the store. The custom
// relations of a bill come from the enabled bpm_billrelationmodel rows of a custom type (relationtype: the number of
// a bpm_billrelationtype row, not botp or dap): a bill of srcbill relates to the bills of targetbill whose
// targetfield holds its srcfield value, and the other way round.
package kd.bos.workflow.engine;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.AuditPointHistoryRecord;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.workflow.engine.impl.cmd.management.ProcessDefinitions;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.HistoricDelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;
import kd.bos.workflow.engine.task.delegatesetting.DelegateStatusEnum;
import kd.bos.workflow.exception.WFEngineException;

public class RepositoryService {
    /** The engine's bean type of each stored entity. */
    private static final Map<String, Class<?>> TYPES = new HashMap<>();

    static {
        TYPES.put("wf_execution", ExecutionEntity.class);
        TYPES.put("wf_hiprocinst", HistoricProcessInstanceEntity.class);
        TYPES.put("wf_processcagetory", ProcessCategoryEntity.class);
        TYPES.put("wf_nodetemplate", NodeTemplateEntity.class);
        TYPES.put("wf_proctemplate", ProcTemplateEntity.class);
        TYPES.put("wf_processdefinition", ProcessDefinitionEntity.class);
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

    /**
     * The model of a definition (or of an instance's definition, running or finished): store entity
     * wf_processdefinition; its "elements" ({id, type, ...}, sequence flows with type SequenceFlow, sourceRef and
     * targetRef) are read onto the model classes of their type, its "forkJoinModels" onto the nodes' fork structures.
     */
    @SuppressWarnings("unchecked")
    public BpmnModel getBpmnModel(Long procDefId, Long procInstId) {
        Long defId = procDefId;
        if (defId == null && procInstId != null) {
            DynamicObject execution = Store.find("wf_execution", procInstId);
            execution = execution == null ? Store.find("wf_hiprocinst", procInstId) : execution;
            defId = execution == null ? null : execution.getLong("processDefinitionId");
        }
        DynamicObject definition = Store.find("wf_processdefinition", defId);
        if (definition == null) {
            return null;
        }
        BpmnModel model = new BpmnModel();
        model.getMainProcess().setProcessType(definition.getString("processType"));
        Object elements = definition.get("elements");
        for (Object element : elements instanceof Iterable ? (Iterable<?>) elements : new java.util.ArrayList<>()) {
            JSONObject values = new JSONObject((Map<String, Object>) element);
            model.getMainProcess().getFlowElements().add(values.toJavaObject(elementType(values.getString("type"))));
        }
        // The fork/join structure around the nodes in parallel branches: {nodeId: {forkStructure}}.
        Object forkJoins = definition.get("forkJoinModels");
        if (forkJoins instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) forkJoins).entrySet()) {
                model.getMainProcess().getForkJoinModels().put(e.getKey(),
                        new JSONObject((Map<String, Object>) e.getValue()).toJavaObject(kd.bos.workflow.domain.model.NodeForkJoinModel.class));
            }
        }
        return model;
    }

    private static Class<? extends FlowElement> elementType(String type) {
        try {
            return Class.forName(FlowElement.class.getPackage().getName() + "." + type).asSubclass(FlowElement.class);
        } catch (ClassNotFoundException | NullPointerException e) {
            return FlowElement.class;
        }
    }

    /**
     * The handled tasks (wf_hitaskinst rows with an endtime) of the node: of its latest pass (the highest
     * activityinstanceid among the node's tasks), or with historic those of its earlier passes.
     */
    public List<ApprovalHistoryRecord> getApprovalHistoryRecords(Long procInstId, String cellId, boolean historic) {
        QFilter[] filters = {new QFilter("processinstanceid", "=", procInstId), new QFilter("taskdefinitionkey", "=", cellId)};
        DynamicObjectCollection tasks = Store.query("wf_hitaskinst", filters);
        long latest = 0L;
        for (DynamicObject task : tasks) {
            latest = Math.max(latest, task.getLong("activityinstanceid"));
        }
        List<ApprovalHistoryRecord> records = new java.util.ArrayList<>();
        for (DynamicObject task : tasks) {
            if (task.get("endtime") != null && historic != (task.getLong("activityinstanceid") == latest)) {
                ApprovalHistoryRecord record = Store.toBean(task, ApprovalHistoryRecord.class);
                record.setTaskId(task.getString("id"));
                record.setTime(task.getString("endtime"));
                records.add(record);
            }
        }
        return records;
    }

    /** The checked audit points of the node: store entity wf_hiauditpoint. */
    public List<AuditPointHistoryRecord> getAuditPointHistoryRecords(Long procInstId, String cellId) {
        QFilter[] filters = {new QFilter("processinstanceid", "=", procInstId), new QFilter("activityid", "=", cellId)};
        return Store.toBeans(Store.query("wf_hiauditpoint", filters), AuditPointHistoryRecord.class);
    }

    /**
     * What the flowchart of an instance shows: its definition (id, process type, name, diagram "modeljson")
     * and the nodes it passed (wf_hiactinst activityId); empty without the instance or its definition.
     */
    public Map<String, Object> getFlowchartInitDataByProcInstId(HistoricProcessInstanceEntity procInst) {
        Map<String, Object> data = new HashMap<>();
        DynamicObject definition = procInst == null ? null : Store.find("wf_processdefinition", procInst.getProcessDefinitionId());
        if (definition == null) {
            return data;
        }
        data.put("procDefId", String.valueOf(definition.getPkValue()));
        data.put("processType", definition.getString("processType"));
        data.put("name", definition.getString("name"));
        data.put("model", definition.get("modeljson"));
        List<String> passed = new java.util.ArrayList<>();
        for (DynamicObject activity : Store.query("wf_hiactinst", new QFilter[] {new QFilter("processInstanceId", "=", procInst.getId())})) {
            passed.add(activity.getString("activityId"));
        }
        data.put("passedNodes", passed);
        return data;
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

    /** The bill types that have a process: the entity numbers of the definitions' bills (entrabillid.number). */
    /** The bills that have a process definition; the stand-in counts every definition, whatever the flag. */
    public Set<String> getProcessEntityNumbers(boolean flag) {
        return getProcessEntityNumbers();
    }

    public Set<String> getProcessEntityNumbers() {
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject definition : Store.rows("wf_processdefinition")) {
            DynamicObject bill = definition.getDynamicObject("entrabillid");
            if (bill != null && bill.getString("number") != null) {
                numbers.add(bill.getString("number"));
            }
        }
        return numbers;
    }

    /** The process definitions with these ids (wf_processdefinition). */
    public List<ProcessDefinitionEntity> findProcDefByIds(List<Long> ids) {
        return Store.toBeans(Store.query("wf_processdefinition", new QFilter[] {new QFilter("id", "in", ids)}), ProcessDefinitionEntity.class);
    }

    /** Stores the history row of a delegation setting (wf_hidelegatesetting). */
    public void saveOrUpdateEntity(HistoricDelegateSettingEntity entity) {
        DynamicObject row = new DynamicObject(JSON.parseObject(JSON.toJSONString(entity)));
        Store.log("saveOrUpdateEntity", "wf_hidelegatesetting", row.getValues());
        Store.save("wf_hidelegatesetting", row);
    }

    /** Enables the delegation setting. */
    public void activateDelegationSettings(Long delegateId) {
        Store.log("activateDelegationSettings", delegateId);
        DynamicObject setting = Store.find("wf_delegatesetting", delegateId);
        if (setting == null) {
            throw new WFEngineException(String.format("委托设置[%s]不存在。", delegateId));
        }
        setting.set("status", DelegateStatusEnum.ENABLE.getNumber());
        Store.save("wf_delegatesetting", setting);
    }

    /** One enabled delegation setting per row: a process row under scope 1, a bill row under scope 2. */
    public void batchDelegationSettings(DynamicObject assignor, DynamicObject trustee, String scope, Date start, Date end,
            Boolean sendMsgToAssignor, Boolean receiveTodoTask, DynamicObjectCollection rows) {
        Store.log("batchDelegationSettings", assignor.getPkValue(), trustee.getPkValue(), scope, start, end, sendMsgToAssignor, receiveTodoTask, rows.size());
        String prefix = "1".equals(scope) ? "process_" : "bill_";
        for (DynamicObject row : rows) {
            JSONObject setting = new JSONObject(true);
            setting.put("assignorid", assignor.getPkValue());
            setting.put("trusteeid", trustee.getPkValue());
            setting.put("scope", scope);
            setting.put("starttime", start);
            setting.put("endtime", end);
            setting.put("sendmsgtoassignor", sendMsgToAssignor);
            setting.put("receivetodotask", receiveTodoTask);
            setting.put("status", DelegateStatusEnum.ENABLE.getNumber());
            if ("1".equals(scope)) {
                setting.put("processdefinitionid", row.get("processdefinitionid"));
                setting.put("islatestversion", row.get("islatestversion"));
                setting.put("delegatenodeid", row.get("delegatenodeid"));
                setting.put("delegatenodename", row.get("delegatenodename"));
                setting.put("delegateexpression", row.get("proces_delegateexpression"));
            } else {
                setting.put("entrabillid", row.get("entrabillid"));
                setting.put("delegateexpression", row.get("bill_delegateexpression"));
            }
            setting.put("delegaterule", row.get(prefix + "delegaterule"));
            setting.put("deleruleshowtext", row.get(prefix + "deleruleshowtext"));
            Store.save("wf_delegatesetting", new DynamicObject(setting));
        }
    }

    public ProcessCategoryEntity getProcateById(Long id) {
        return findEntityById(id, "wf_processcagetory");
    }

    /** The categories of an app (wf_processcagetory rows with that applicationid). */
    public List<ProcessCategoryEntity> getProcateByApplicationId(String appId) {
        return findEntitiesByFilters("wf_processcagetory", new QFilter[] {new QFilter("applicationid", "=", appId)});
    }

    /** Stores a process category (wf_processcagetory); a new one gets its id here. */
    public void saveOrUpdateEntity(ProcessCategoryEntity entity) {
        if (entity.getId() == null) {
            entity.setId(Store.newId());
        }
        DynamicObject row = new DynamicObject();
        row.set("id", entity.getId());
        row.set("number", entity.getNumber());
        row.set("name", entity.getILocaleStringName());
        row.set("description", entity.getDescription());
        row.set("applicationid", entity.getApplicationId());
        row.set("isleaf", entity.getLeaf());
        Store.log("saveOrUpdateEntity", "wf_processcagetory", row.getValues());
        Store.save("wf_processcagetory", row);
    }

    public EntityQueryBuilder<ModelEntity> createModelQuery() {
        return new EntityQueryBuilder<ModelEntity>("wf_model");
    }

    /** The number of wf_model rows that match the query's filters. */
    public Long getModelCountByQuery(EntityQueryBuilder<?> query) {
        return (long) Store.query(query.getEntityNumber(), query.getFilters()).size();
    }

    /** The next free number of a new model key of the bill: one more than the bill's models (wf_model entrabill). */
    public int getModelKeyAutoNumber(Map<String, String> modelInfo) {
        return Store.query("wf_model", new QFilter[] {new QFilter("entrabill", "=", modelInfo.get("billNumber"))}).size() + 1;
    }

    /**
     * Saves a new model as a wf_model row; the Process entry of featuresConfig gives the bill's name. The
     * model gets its id here.
     */
    @SuppressWarnings("unchecked")
    public void saveModel(ModelEntityImpl model, Map<String, Object> resources) {
        Store.log("saveModel", model.getKey(), resources);
        model.setId(Store.newId());
        Object billName = null;
        for (Map<String, Object> config : (List<Map<String, Object>>) resources.get("featuresConfig")) {
            if ("Process".equals(config.get("type"))) {
                billName = config.get("entraBillName");
            }
        }
        DynamicObject row = new DynamicObject();
        row.set("id", model.getId());
        row.set("key", model.getKey());
        row.set("name", model.getName());
        row.set("description", model.getDescription());
        row.set("category", model.getCategory());
        row.set("type", model.getType());
        row.set("creatorid", model.getCreatorId());
        row.set("modifierid", model.getModifierId());
        row.set("orgunitid", reference(model.getOrgUnitId(), null));
        row.set("entrabill", model.getEntraBill());
        row.set("entrabillid", reference(model.getEntraBillId(), billName));
        row.set("applicationid", model.getApplicationId());
        row.set("businessid", model.getBusinessId());
        row.set("createdate", model.getCreateDate());
        Store.save("wf_model", row);
    }

    /** A referenced row {id[, name]}, or null without an id. */
    private static DynamicObject reference(Object id, Object name) {
        if (id == null) {
            return null;
        }
        DynamicObject row = new DynamicObject();
        row.set("id", id);
        if (name != null) {
            row.set("name", name);
        }
        return row;
    }

    /**
     * Copies the wf_model row with the given properties (key, name, businessid, description, orgunitid,
     * entrabillname, entrabillid, entrabill, applicationid, primarysubprocess) and gives the copy's id.
     */
    public Long dulicateAndSaveModel(Long sourceId, Map<String, Object> properties) {
        DynamicObject source = Store.find("wf_model", sourceId);
        if (source == null) {
            throw new WFEngineException(String.format("流程模型[%s]不存在。", sourceId));
        }
        Store.log("dulicateAndSaveModel", sourceId, properties);
        DynamicObject copy = new DynamicObject(source.getValues());
        Long id = Store.newId();
        copy.set("id", id);
        for (String name : new String[] {"key", "name", "businessid", "description", "entrabill", "applicationid", "primarysubprocess"}) {
            copy.set(name, properties.get(name));
        }
        copy.set("orgunitid", reference(properties.get("orgunitid"), null));
        copy.set("entrabillid", reference(properties.get("entrabillid"), properties.get("entrabillname")));
        Store.save("wf_model", copy);
        return id;
    }

    /**
     * Saves a designer node as a node template (store entity wf_nodetemplate) from the basic information
     * {nodenumber, nodename} and the node's properties; gives "" when saved, else the reason. A template
     * of that number that no developer made (developmentType not "D") is not overwritten.
     */
    @SuppressWarnings("unchecked")
    public String addNodeTemplateByStrategy(String strategy, Map<String, Object> nodeInformation) {
        Map<String, Object> basic = (Map<String, Object>) nodeInformation.get("basicInformation");
        Object number = basic == null ? null : basic.get("nodenumber");
        if (number == null || number.toString().trim().isEmpty()) {
            return "节点模板编码不能为空";
        }
        DynamicObjectCollection existing = Store.query("wf_nodetemplate", new QFilter[] {new QFilter("number", "=", number)});
        DynamicObject template = existing.isEmpty() ? new DynamicObject() : existing.get(0);
        if (!existing.isEmpty() && !"D".equals(template.getString("developmentType"))) {
            return String.format("预置节点模板“%s”不能覆盖", number);
        }
        template.set("number", number);
        template.set("name", basic.get("nodename"));
        template.set("developmentType", "D");
        template.set("strategy", strategy);
        template.set("stenciltype", nodeInformation.get("stenciltype"));
        template.set("modeltype", nodeInformation.get("modelType"));
        template.set("entityid", nodeInformation.get("entityid"));
        template.set("processtype", nodeInformation.get("processType"));
        template.set("properties", nodeInformation.get("newestProperties"));
        Store.log("addNodeTemplateByStrategy", strategy, number, nodeInformation.get("stenciltype"), nodeInformation.get("entityid"));
        Store.save("wf_nodetemplate", template);
        return "";
    }

    /**
     * How each of the users is shown as a participant of a node: the display setting's text with {name}
     * replaced by the user's name, or the name alone.
     */
    public Map<Long, kd.bos.dataentity.entity.ILocaleString> getParticipantDisplayValue(DynamicObjectCollection users,
            kd.bos.workflow.engine.delegate.VariableScope execution, kd.bos.dataentity.entity.ILocaleString displayInfo,
            String entityNumber, String businessKey) {
        Map<Long, kd.bos.dataentity.entity.ILocaleString> values = new java.util.LinkedHashMap<>();
        String pattern = displayInfo == null ? null : displayInfo.getLocaleValue();
        for (DynamicObject user : users) {
            String name = user.getString("name");
            values.put(user.getLong("id"), new kd.bos.dataentity.entity.LocaleString(
                    pattern == null || pattern.isEmpty() ? name : pattern.replace("{name}", String.valueOf(name))));
        }
        return values;
    }

    // ---- process definitions of the manage centre (see ProcessDefinitions) ----

    public DynamicObjectCollection getProcessDefinitionData(int start, int limit, List<QFilter> filters, String orderBy) {
        return ProcessDefinitions.getData(start, limit, filters, orderBy);
    }

    public long getProcessDefinitionCount(List<QFilter> filters) {
        return ProcessDefinitions.getCount(filters);
    }

    public boolean isAllProcessDefinitionEnable(List<Long> ids) {
        return ProcessDefinitions.all(ids, true);
    }

    public boolean isAllProcessDefinitionDisable(List<Long> ids) {
        return ProcessDefinitions.all(ids, false);
    }

    public boolean isProcessDefinitionSuspended(Long id) {
        return ProcessDefinitions.isSuspended(id);
    }

    public void activateProcessDefinitionById(Long id) {
        ProcessDefinitions.setEnable(id, true);
    }

    public void suspendProcessDefinitionById(Long id) {
        ProcessDefinitions.setEnable(id, false);
    }

    public void disableOtherProcess(ProcessDefinitionEntity definition) {
        ProcessDefinitions.disableOtherProcess(definition);
    }

    public ProcessConfigEntity getProcessConfigByProcDefId(Long procDefId) {
        return ProcessDefinitions.getConfig(procDefId);
    }

    public ProcessDefinitionEntity getProcessdefineById(Long id) {
        return ProcessDefinitions.getDefinition(id);
    }

    public List<ValidationError> validateProcesses(List<Long> ids) {
        return ProcessDefinitions.validate(ids);
    }

    public DeployFile getExportScheme(long id) {
        return ProcessDefinitions.export(id);
    }

    /** The bills related to the bill by custom relations, per relation type; a model of an unknown type fails. */
    public kd.bos.workflow.bizflow.graph.model.CustomRelationDatas getCustomRelationDatas(String entityNumber, String businessKey) {
        kd.bos.workflow.bizflow.graph.model.CustomRelationDatas datas = new kd.bos.workflow.bizflow.graph.model.CustomRelationDatas();
        DynamicObject bill = Store.find(entityNumber, businessKey);
        QFilter[] models = {new QFilter("enable", "=", true), new QFilter("relationtype", "not in", new String[] {"botp", "dap"})};
        for (DynamicObject model : Store.query("bpm_billrelationmodel", models)) {
            String src = model.getString("srcbill");
            String target = model.getString("targetbill");
            datas.getCustomRelationEntities().add(src);
            datas.getCustomRelationEntities().add(target);
            if (!entityNumber.equals(src) && !entityNumber.equals(target)) {
                continue;
            }
            List<DynamicObject> types = Store.query("bpm_billrelationtype", new QFilter[] {new QFilter("number", "=", model.getString("relationtype"))});
            if (types.isEmpty()) {
                throw new kd.bos.workflow.exception.WFException(String.format("单据关系类型“%s”不存在。", model.getString("relationtype")));
            }
            Long typeId = types.get(0).getLong("id");
            datas.getTypeMap().put(typeId, types.get(0).getString("name"));
            kd.bos.workflow.bizflow.graph.model.CustomRelationCardData data = datas.getDatasMap().computeIfAbsent(typeId, k -> {
                kd.bos.workflow.bizflow.graph.model.CustomRelationCardData created = new kd.bos.workflow.bizflow.graph.model.CustomRelationCardData();
                created.setRelationTypeId(k);
                return created;
            });
            boolean asSource = entityNumber.equals(src);
            Object value = bill == null ? null : bill.get(model.getString(asSource ? "srcfield" : "targetfield"));
            value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            String other = asSource ? target : src;
            QFilter related = new QFilter(model.getString(asSource ? "targetfield" : "srcfield"), "=", value);
            for (DynamicObject row : value == null ? new DynamicObjectCollection() : Store.query(other, new QFilter[] {related})) {
                data.getBillInfos().add(new kd.bos.workflow.engine.impl.model.BusinessModelImpl(other, String.valueOf(row.getPkValue())));
            }
        }
        return datas;
    }
}
