// Stand-in for the workflow engine: the process definitions of the manage centre, on the store's rows (the
// repository and management services hand these calls here). Rows:
// - wf_processdefinition: id, key, name, type (AuditFlow, BizFlow, NoCodeFlow), template, version ("testing"
//   for a test version), versionstate ("newest"), enable (true: enabled, false: disabled), orgunitid,
//   entrabillid (the bill entity), elements (the model: {id, type, name}; StartEvent, EndEvent, SequenceFlow
//   with sourceRef and targetRef);
// - wf_processconfig: the start configuration of a definition: procdefid, startcondition, starttype, eventnumber,
//   allowstart, processtype, condruleid;
// - wf_conditionalrule: the rule of a start condition (id);
// - wf_model: the models of the design centre (key, name, type, processdefinitionid), written by a sync.
// Enabling counts against the licence when the run file's config sets workflow.license.processLimit (the most
// enabled definitions allowed). An audit flow enabled without a start condition disables the other enabled
// audit flows of its bill that have none. A definition validates when its model has a start and an end event
// and each sequence flow joins two of its elements. Its export is "<key>.xml" holding the definition as JSON.
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.validation.ValidationError;

public final class ProcessDefinitions {
    private static final String DEFINITION = "wf_processdefinition";
    private static final String CONFIG = "wf_processconfig";

    private ProcessDefinitions() {
    }

    private static DynamicObject definition(Long id) {
        DynamicObject row = Store.find(DEFINITION, id);
        if (row == null) {
            throw new WFEngineException(String.format("流程定义[%s]不存在。", id));
        }
        return row;
    }

    private static boolean enabled(DynamicObject row) {
        return Boolean.TRUE.equals(row.get("enable"));
    }

    private static QFilter[] filters(List<QFilter> filters) {
        return filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]);
    }

    public static DynamicObjectCollection getData(int start, int limit, List<QFilter> filters, String orderBy) {
        return ListDataProvider.page(Store.query(DEFINITION, filters(filters)), start, limit, orderBy);
    }

    public static long getCount(List<QFilter> filters) {
        return Store.query(DEFINITION, filters(filters)).size();
    }

    /** Whether every definition is enabled (all = true) or every one disabled (all = false). */
    public static boolean all(List<Long> ids, boolean enable) {
        for (Long id : ids) {
            if (enabled(definition(id)) != enable) {
                return false;
            }
        }
        return true;
    }

    public static boolean isSuspended(Long id) {
        return !enabled(definition(id));
    }

    public static void setEnable(Long id, boolean enable) {
        Store.log(enable ? "activateProcessDefinitionById" : "suspendProcessDefinitionById", id);
        DynamicObject row = definition(id);
        Object limit = Store.config().get("workflow.license.processLimit");
        if (enable && !enabled(row) && limit != null) {
            int count = Store.query(DEFINITION, new QFilter[] {new QFilter("enable", "=", true)}).size();
            if (count >= Integer.parseInt(limit.toString())) {
                throw new WFEngineException(WFErrorCode.licenseExceedLimitException(), limit);
            }
        }
        row.set("enable", enable);
        Store.save(DEFINITION, row);
    }

    /** Disables the other enabled audit flows of the definition's bill that have no start condition. */
    public static void disableOtherProcess(ProcessDefinitionEntity definition) {
        DynamicObject row = definition(definition.getId());
        List<Object> disabled = new ArrayList<>();
        QFilter[] others = {new QFilter("entrabillid", "=", row.get("entrabillid")), new QFilter("type", "=", "AuditFlow"),
            new QFilter("enable", "=", true), new QFilter("id", "<>", row.get("id"))};
        for (DynamicObject other : Store.query(DEFINITION, others)) {
            ProcessConfigEntity config = getConfig(other.getLong("id"));
            if (config == null || config.getStartCondition() == null || config.getStartCondition().trim().isEmpty()) {
                other.set("enable", false);
                Store.save(DEFINITION, other);
                disabled.add(other.get("id"));
            }
        }
        Store.log("disableOtherProcess", row.get("id"), disabled);
    }

    public static ProcessConfigEntity getConfig(Long procDefId) {
        DynamicObjectCollection rows = Store.query(CONFIG, new QFilter[] {new QFilter("procdefid", "=", procDefId)});
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        ProcessConfigEntity config = new ProcessConfigEntity();
        config.setProcDefId(procDefId);
        config.setStartCondition(row.getString("startcondition"));
        config.setProcessType(row.getString("processtype"));
        config.setCondRuleId(row.get("condruleid") == null ? null : row.getLong("condruleid"));
        return config;
    }

    public static ProcessDefinitionEntity getDefinition(Long id) {
        DynamicObject row = Store.find(DEFINITION, id);
        if (row == null) {
            return null;
        }
        ProcessDefinitionEntity definition = new ProcessDefinitionEntity();
        definition.setId(row.getLong("id"));
        definition.setKey(row.getString("key"));
        definition.setType(row.getString("type"));
        definition.setOrgUnitId(row.get("orgunitid") == null ? null : row.getLong("orgunitid"));
        definition.setPrimarySubprocess(row.getString("primarySubprocess"));
        return definition;
    }

    /**
     * Sets the start condition of the definition in its config, or with delete removes it: the config loses its
     * condition and rule, the rule row goes.
     */
    public static void updateStartCondition(Long procDefId, String condition, boolean delete, String condRuleId) {
        Store.log("updateStartUpConditionalRule", procDefId, condition, delete, condRuleId);
        for (DynamicObject config : Store.query(CONFIG, new QFilter[] {new QFilter("procdefid", "=", procDefId)})) {
            config.set("startcondition", delete ? null : condition);
            if (delete) {
                config.set("condruleid", null);
            }
            Store.save(CONFIG, config);
        }
        if (delete && condRuleId != null) {
            Store.delete("wf_conditionalrule", new QFilter[] {new QFilter("id", "=", Long.valueOf(condRuleId))});
        }
    }

    @SuppressWarnings("unchecked")
    public static List<ValidationError> validate(List<Long> ids) {
        List<ValidationError> errors = new ArrayList<>();
        for (Long id : ids) {
            DynamicObject row = definition(id);
            Set<String> types = new HashSet<>();
            Set<String> elementIds = new HashSet<>();
            List<Map<String, Object>> flows = new ArrayList<>();
            Object elements = row.get("elements");
            for (Object element : elements instanceof Iterable ? (Iterable<?>) elements : new ArrayList<>()) {
                Map<String, Object> values = (Map<String, Object>) element;
                types.add(String.valueOf(values.get("type")));
                elementIds.add(String.valueOf(values.get("id")));
                if ("SequenceFlow".equals(values.get("type"))) {
                    flows.add(values);
                }
            }
            if (!types.contains("StartEvent")) {
                errors.add(error(row, row.getString("name"), "流程缺少开始节点。"));
            }
            if (!types.contains("EndEvent")) {
                errors.add(error(row, row.getString("name"), "流程缺少结束节点。"));
            }
            for (Map<String, Object> flow : flows) {
                if (!elementIds.contains(String.valueOf(flow.get("sourceRef"))) || !elementIds.contains(String.valueOf(flow.get("targetRef")))) {
                    errors.add(error(row, String.valueOf(flow.get("id")), "连线的起点或终点不存在。"));
                }
            }
        }
        return errors;
    }

    private static ValidationError error(DynamicObject definition, String objName, String info) {
        ValidationError error = new ValidationError();
        error.setTitle(definition.getString("name"));
        error.setDefaultDescription(definition.getString("key"));
        error.setObjName(objName);
        error.setInfo(info);
        return error;
    }

    public static DeployFile export(long id) {
        DynamicObject row = Store.find(DEFINITION, id);
        if (row == null) {
            return null;
        }
        DeployFile file = new DeployFile();
        file.setFileName(row.getString("key") + ".xml");
        file.setFileContent(JSON.toJSONString(new LinkedHashMap<>(row.getValues())));
        return file;
    }
}
