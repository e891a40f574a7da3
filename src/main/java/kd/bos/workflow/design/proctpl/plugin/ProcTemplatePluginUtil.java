/*
 * Static helpers shared by the process-template designer form plugins. They open the template
 * designer in a new tab, number templates by code rule, add organisation filters to queries, and
 * read or write grouped node properties such as "controlIntensity.*" and "optionalActions.*"
 * through DesignerModelUtil. A control-intensity sign value is kept either as one plain string or
 * as a JSON list used like a stack, and the add, remove and latest-sign helpers convert between
 * the two forms. The remaining methods build decision-type and decision-scene combo lists from the
 * node's stencil type, business model, optional action numbers and process variables.
 */
package kd.bos.workflow.design.proctpl.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Holds only static members, and the private constructor below stops instantiation.
 */
public class ProcTemplatePluginUtil {

    /**
     * Joins a group and a key with a dot; for example "controlIntensity" and "sequence" give
     * "controlIntensity.sequence".
     */
    private static final String KEY_GROUP_PROPERTY = "%s.%s";
    /**
     * Matches a string that starts with '[' and ends with ']' and has at least one character
     * between them, so a bare "[]" does not match.
     */
    private static final String REGEX_LIST_STRING = "\\[.+\\]";

    private ProcTemplatePluginUtil() {
    }

    /**
     * Treats null, empty and the id "0" as no node.
     */
    protected static boolean isNotEmptyNode(String nodeId){
        return WfUtils.isNotEmpty(nodeId) && !"0".equals(nodeId);
    }

    /**
     * Loads only the "processtype" field of the template, maps it to a designer model type, and
     * delegates to the overload below.
     */
    protected static String openProcTemplateDesigner(Long templateId, IFormView view) {
        WorkflowService service = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        ProcTemplateEntity template = (ProcTemplateEntity) service.getRepositoryService().findEntityById(templateId, "wf_proctemplate", "processtype");
        String modelType = GraphCodecUtils.getModelTypeByProcessType(template.getProcessType());
        return openProcTemplateDesigner(modelType, templateId, view);
    }

    /**
     * Returns the page id of the new designer form so the caller can find or address that page
     * later.
     */
    protected static String openProcTemplateDesigner(String type, Long templateId, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        String id = String.valueOf(templateId);
        parameter.setCustomParam("model_type", type);
        parameter.setCustomParam("templateId", id);
        // The template id is passed as both a custom and a client parameter, as a string.
        parameter.setClientParam("templateId", id);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        // Only the "BizFlowModel" type opens the bpm designer; any other type, including null,
        // opens the wf designer.
        if("BizFlowModel".equals(type)){
            parameter.setFormId("bpm_proctemplatedesigner");
        }else{
            parameter.setFormId("wf_proctemplatedesigner");
        }
        // If the view sits inside a tab-control view, the form is shown from that parent and the
        // parent is handed to sendFormAction on the current view; otherwise the current view shows
        // the form.
        IFormView parentView = DesignerModelUtil.getTabControlView(view);
        if (parentView != null) {
            parentView.showForm(parameter);
            view.sendFormAction(parentView);
        } else {
            view.showForm(parameter);
        }
        return parameter.getPageId();
    }

    /**
     * Draws the next number from the "wf_proctemplate" code rule, evaluated against the given
     * entity for the current request's organisation.
     */
    protected static String generateTemplateNumber(DynamicObject dataEntity) {
        return CodeRuleServiceHelper.getNumber("wf_proctemplate", dataEntity, String.valueOf(RequestContext.get().getOrgId()));
    }

    /**
     * Does nothing when org filtering is turned off in configuration or the list is null; it also
     * adds nothing when the user has no org-unit map at all.
     */
    protected static void addOrgFilter(List<QFilter> filters, String field) {
        if (!WfConfigurationUtil.isFilterDataByOrg() || filters == null) {
            return;
        }
        Long userId = RequestContext.get().getCurrUserId();
        Map<String, HashSet<Long>> orgSet = WfAdminUtil.getWfOrgUnitsByUserId(userId);
        if (orgSet != null) {
            // Uses the user's org units including subordinates. A missing or empty set adds the
            // always-false filter "1 != 1", so the query returns no rows rather than every row.
            HashSet<Long> orgIds = orgSet.get("withSubordinateByConf");
            if (orgIds != null && !orgIds.isEmpty()) {
                filters.add(new QFilter(field, "in", orgIds));
            } else {
                filters.add(new QFilter("1", "!=", 1));
            }
        }
    }

    /**
     * Sends the same metadata map {"l": 52} to each named control; an empty set sends nothing.
     */
    protected static void enableFields(IFormView view, Set<String> fields) {
        Map<String, Object> data = new HashMap<>();
        data.put("l", 52);
        for (String field : fields) {
            view.updateControlMetadata(field, data);
        }
    }

    /**
     * Only Boolean.TRUE marks the cell non-deletable ("0"). Null, false or the string "true" all
     * give "1".
     */
    protected static String getUpdatedCellMandatoryStyle(String style, Object mandatory) {
        return GraphCodecUtils.updateStyleProperty(style, "deletable", Boolean.TRUE.equals(mandatory) ? "0" : "1");
    }

    /**
     * Stores the node's order under "controlIntensity.sequence".
     */
    public static void setSequenceProperty(Map<String, Object> properties, int index) {
        DesignerModelUtil.setProperty(properties, String.format(KEY_GROUP_PROPERTY, "controlIntensity", "sequence"), index);
    }

    protected static void setMandatoryProperty(Map<String, Object> properties, boolean value) {
        DesignerModelUtil.setProperty(properties, String.format(KEY_GROUP_PROPERTY, "controlIntensity", "mandatory"), value);
    }

    protected static void setMandatorySignProperty(Map<String, Object> properties, String sign) {
        DesignerModelUtil.setProperty(properties, String.format(KEY_GROUP_PROPERTY, "controlIntensity", "mandatorySign"), sign);
    }

    /**
     * Reads "controlIntensity.<key>"; for example, the key "mandatorySign" reads the value written
     * by setMandatorySignProperty.
     */
    public static Object getControlIntensityProperty(Map<String, Object> properties, String key) {
        return DesignerModelUtil.getProperty(properties, String.format(KEY_GROUP_PROPERTY, "controlIntensity", key));
    }

    /**
     * Finds, by regex on the raw model JSON, the element whose outgoing array holds
     * {"resourceId":"<edgeId>"} and returns the resourceId that follows its properties object. For
     * example, `"outgoing":[{"resourceId":"e1"}],"properties":{"name":"A"},"resourceId":"n1"` with
     * edgeId "e1` gives "n1". This relies on the key order outgoing, properties, resourceId with
     * no whitespace. The edgeId is inserted into the pattern as-is, so it must contain no regex
     * metacharacters. No match returns null.
     */
    protected static String getPrevCellId(String modelJson, String edgeId) {
        String regex = String.format("\"outgoing\":\\[.*?\\{\"resourceId\":\"%s\"\\}.*?\\],\"properties\":\\{.+?\\},\"resourceId\":\"(.+?)\"", edgeId);
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(modelJson);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * The latest sign is the last list element, or the whole value when it is a plain string. For
     * example, value ["a","b"] is true for "b" and false for "a"; an empty value or sign always
     * gives false.
     */
    protected static boolean isLatestControlIntensitySign(String value, String sign) {
        if (WfUtils.isEmpty(value) || WfUtils.isEmpty(sign)) {
            return false;
        }
        if (value.matches(REGEX_LIST_STRING)) {
            // fastjson parsing of the list; elements are compared as strings with equals.
            List<String> signs = SerializationUtils.fromJsonString(value, ArrayList.class);
            if (signs.isEmpty()) return false;
            return signs.get(signs.size() - 1).equals(sign);
        } else {
            return value.equals(sign);
        }
    }

    /**
     * Both a missing value and an empty JSON list count as no sign.
     */
    protected static boolean isEmptyControlIntensitySign(String sign) {
        return WfUtils.isEmpty(sign) || "[]".equals(sign);
    }

    /**
     * Pushes a sign. An empty value becomes just the plain sign, not a list. Otherwise the result
     * is always a JSON list; for example, "a" plus "b" gives ["a","b"].
     */
    protected static String getAddedControlIntensitySign(String value, String sign) {
        if (WfUtils.isEmpty(value)) {
            return sign;
        }
        List<String> signs = getControlIntensitySignsList(value);
        signs.add(sign);
        return SerializationUtils.toJsonString(signs);
    }

    /**
     * Pops the last occurrence of the sign. For example, ["a","b","a"] minus "a" gives ["a","b"].
     * A value equal to the sign, or a list emptied by the removal, gives null. If the sign is
     * absent, the value comes back re-serialized as a list, so "a" minus "b" gives ["a"].
     */
    protected static String getRemovedControlIntensitySign(String value, String sign) {
        if (WfUtils.isEmpty(value) || value.equals(sign)) {
            return null;
        }
        int index = -1;
        List<String> signs = getControlIntensitySignsList(value);
        // The loop scans from the end, so a duplicated sign loses only its most recent occurrence.
        for (int i = signs.size() - 1; i >= 0; i--) {
            if (sign.equals(signs.get(i))) {
                index = i;
                break;
            }
        }
        if (index > -1) {
            signs.remove(index);
        }
        if (signs.isEmpty()) {
            return null;
        }
        return SerializationUtils.toJsonString(signs);
    }

    /**
     * Expects a non-null value. A plain string becomes a one-element list, and the result is
     * always a list the callers may add to or remove from.
     */
    private static List<String> getControlIntensitySignsList(String value) {
        List<String> signs = null;
        if (value.matches(REGEX_LIST_STRING)) {
            signs = SerializationUtils.fromJsonString(value, ArrayList.class);
        } else {
            signs = new ArrayList<String>();
            signs.add(value);
        }
        return signs;
    }

    /**
     * Returns the raw list stored under "optionalActions.optionalOperations", or whatever
     * DesignerModelUtil returns when the property is unset; the cast is unchecked.
     */
    public static List<Map<String, Object>> getOptionalOperations(Map<String, Object> properties) {
        String key = String.format(KEY_GROUP_PROPERTY, "optionalActions", "optionalOperations");
        return (List<Map<String, Object>>) DesignerModelUtil.getProperty(properties, key);
    }

    public static List<Map<String, Object>> getOptionalDecisionItems(Map<String, Object> properties) {
        String key = String.format(KEY_GROUP_PROPERTY, "optionalActions", "optionalDecisionItems");
        return (List<Map<String, Object>>) DesignerModelUtil.getProperty(properties, key);
    }

    public static Collection<String> getOptionalOperationNumbers(Map<String, Object> properties) {
        return getOptionalActions(properties, true);
    }

    public static Collection<String> getOptionalDecisionItemNumbers(Map<String, Object> properties) {
        return getOptionalActions(properties, false);
    }

    /**
     * Collects the "number" entry of each action map. The set drops duplicates and order, and an
     * absent or empty list yields a new empty set, never null.
     */
    private static Collection<String> getOptionalActions(Map<String, Object> properties, boolean isOperation) {
        List<Map<String, Object>> actions = null;
        if (isOperation) {
            actions = getOptionalOperations(properties);
        } else {
            actions = getOptionalDecisionItems(properties);
        }
        if (actions != null && !actions.isEmpty()) {
            Set<String> numbers = new HashSet<>(actions.size());
            for (Map<String, Object> optionalItem : actions) {
                numbers.add((String) optionalItem.get("number"));
            }
            return numbers;
        }
        return new HashSet<>();
    }

    /**
     * Older variant that offers terminate for every node type. The stencil-aware overload below
     * narrows that.
     */
    @Deprecated
    public static List<ComboItem> getDecisionTypes(Collection<String> optionalItems) {
        // Filtering applies only to a non-empty collection, so null or empty means every option is
        // offered. The methods below follow the same rule.
        boolean filter = optionalItems != null && !optionalItems.isEmpty();
        List<ComboItem> items = new ArrayList<>();
        if (!filter || optionalItems.contains("approve")) {
            ComboItem approve = new ComboItem();
            approve.setCaption(new LocaleString(ResManager.loadKDString("同意", "ProcTemplatePluginUtil_1", "bos-wf-formplugin")));
            approve.setValue("approve");
            items.add(approve);
        }
        if (!filter || optionalItems.contains("reject")) {
            ComboItem reject = new ComboItem();
            reject.setCaption(new LocaleString(ResManager.loadKDString("驳回", "ProcTemplatePluginUtil_2", "bos-wf-formplugin")));
            reject.setValue("reject");
            items.add(reject);
        }
        if (!filter || optionalItems.contains("terminate")) {
            ComboItem terminate = new ComboItem();
            terminate.setCaption(new LocaleString(ResManager.loadKDString("终止", "ProcTemplatePluginUtil_3", "bos-wf-formplugin")));
            terminate.setValue("terminate");
            items.add(terminate);
        }
        return items;
    }

    /**
     * Offers approve and reject to all nodes. Terminate is offered only to audit-task stencils or
     * to Yunzhijia tasks in "oneVoteVeto" mode, and forceReject only to Yunzhijia tasks; each
     * still passes the optional-number filter.
     */
    public static List<ComboItem> getDecisionTypes(Collection<String> optionalItems, String stencilType, String businessModel) {
        boolean filter = optionalItems != null && !optionalItems.isEmpty();
        List<ComboItem> items = new ArrayList<>();
        if (!filter || optionalItems.contains("approve")) {
            ComboItem approve = new ComboItem();
            approve.setCaption(new LocaleString(ResManager.loadKDString("同意", "ProcTemplatePluginUtil_1", "bos-wf-formplugin")));
            approve.setValue("approve");
            items.add(approve);
        }
        if (!filter || optionalItems.contains("reject")) {
            ComboItem reject = new ComboItem();
            reject.setCaption(new LocaleString(ResManager.loadKDString("驳回", "ProcTemplatePluginUtil_2", "bos-wf-formplugin")));
            reject.setValue("reject");
            items.add(reject);
        }
        // Because && binds tighter than ||, this reads as (oneVoteVeto and Yunzhijia) or audit
        // task, and the result is then combined with the filter.
        if (("oneVoteVeto".equals(businessModel) && BpmnModelUtil.instanceofYunzhijiaTask(stencilType) || BpmnModelUtil.instanceofAuditTask(stencilType)) && (!filter || optionalItems.contains("terminate"))) {
            ComboItem terminate = new ComboItem();
            terminate.setCaption(new LocaleString(ResManager.loadKDString("终止", "ProcTemplatePluginUtil_3", "bos-wf-formplugin")));
            terminate.setValue("terminate");
            items.add(terminate);
        }
        // 云之家任务增加强制不采纳
        if (BpmnModelUtil.instanceofYunzhijiaTask(stencilType) && (!filter || optionalItems.contains("forceReject"))) {
            ComboItem terminate = new ComboItem();
            terminate.setCaption((LocaleString) WFMultiLangConstants.getForceRejectName());
            terminate.setValue("forceReject");
            items.add(terminate);
        }
        return items;
    }

    /**
     * Passes an empty variable map, so the parent-process scenes and terminateMainProcess never
     * appear through this overload.
     */
    public static List<ComboItem> getDecisionScene(Collection<String> optionalItems, String stencilType, String businessModel, List<FlowElement> nodes) {
        return getDecisionScene(optionalItems, stencilType, businessModel, nodes, new HashMap<>());
    }

    /**
     * Same selection as getDecisionTypes, except that reject expands into concrete reject scenes
     * and terminate depends on whether the process is a subprocess.
     */
    public static List<ComboItem> getDecisionScene(Collection<String> optionalItems, String stencilType, String businessModel, List<FlowElement> nodes, Map<String, Object> variables) {
        boolean filter = optionalItems != null && !optionalItems.isEmpty();
        List<ComboItem> items = new ArrayList<>();
        if (!filter || optionalItems.contains("approve")) {
            ComboItem approve = new ComboItem();
            approve.setCaption(new LocaleString(ResManager.loadKDString("同意", "ProcTemplatePluginUtil_1", "bos-wf-formplugin")));
            approve.setValue("approve");
            items.add(approve);
        }
        if (!filter || optionalItems.contains("reject")) {
            ComboItem rejectToAllNode = new ComboItem();
            rejectToAllNode.setCaption(new LocaleString(ResManager.loadKDString("驳回至已选节点", "ProcTemplatePluginUtil_4", "bos-wf-formplugin")));
            rejectToAllNode.setValue("rejectToAllAuditNode");
            items.add(rejectToAllNode);
            ComboItem rejectToPreNode = new ComboItem();
            rejectToPreNode.setCaption(new LocaleString(ResManager.loadKDString("驳回至上一节点", "ProcTemplatePluginUtil_5", "bos-wf-formplugin")));
            rejectToPreNode.setValue("rejectToPreAuditNode");
            items.add(rejectToPreNode);
            // The reject-to-submit-node scene is offered when no node list is given, or when the
            // list has a first node that is a plain UserTask.
            if (nodes == null || isFirstUserTask(nodes)) {
                ComboItem rejecttoedit = new ComboItem();
                rejecttoedit.setCaption(new LocaleString(ResManager.loadKDString("驳回至提交节点", "ProcTemplatePluginUtil_6", "bos-wf-formplugin")));
                rejecttoedit.setValue("rejectToEditNode");
                items.add(rejecttoedit);
            }

            //流程当前是子流程
            if (WfUtils.isNotEmptyForMap(variables) && Boolean.TRUE.equals(variables.get("isSubProcess")) && !BpmnModelUtil.instanceofSSCApprover(stencilType)) {
                ComboItem rejectToParentProcEditNode = new ComboItem();
                rejectToParentProcEditNode.setCaption(new LocaleString(ResManager.loadKDString("驳回至父流程提交节点", "ProcTemplatePluginUtil_7", "bos-wf-formplugin")));
                rejectToParentProcEditNode.setValue("rejectToParentProcEditNode");
                items.add(rejectToParentProcEditNode);
                ComboItem rejectToParentProcPreNode = new ComboItem();
                rejectToParentProcPreNode.setCaption(new LocaleString(ResManager.loadKDString("驳回至父流程前序节点", "ProcTemplatePluginUtil_8", "bos-wf-formplugin")));
                rejectToParentProcPreNode.setValue("rejectToParentProcPreNode");
                items.add(rejectToParentProcPreNode);
            }
        }
        // Unlike getDecisionTypes, this excludes Yunzhijia stencils from the audit-task branch, so
        // a Yunzhijia node gets terminate only in "oneVoteVeto" mode.
        if (("oneVoteVeto".equals(businessModel) && BpmnModelUtil.instanceofYunzhijiaTask(stencilType) || (BpmnModelUtil.instanceofAuditTask(stencilType) && !BpmnModelUtil.instanceofYunzhijiaTask(stencilType))) && (!filter || optionalItems.contains("terminate"))) {
            //流程当前是子流程
            if (WfUtils.isNotEmptyForMap(variables) && Boolean.TRUE.equals(variables.get("isSubProcess")) && !BpmnModelUtil.instanceofSSCApprover(stencilType)) {
                // In a subprocess, "terminate all" is always offered, while the plain terminate
                // scene depends on a configuration switch.
                ComboItem terminateMainProcess = new ComboItem();
                terminateMainProcess.setCaption(new LocaleString(ResManager.loadKDString("终止全部", "ProcTemplatePluginUtil_10", "bos-wf-formplugin")));
                terminateMainProcess.setValue("terminateMainProcess");
                items.add(terminateMainProcess);
                if (WfConfigurationUtil.subProcDisplayTerminateDecisionScene()) {
                    ComboItem terminate = new ComboItem();
                    terminate.setCaption(new LocaleString(ResManager.loadKDString("终止", "ProcTemplatePluginUtil_3", "bos-wf-formplugin")));
                    terminate.setValue("terminate");
                    items.add(terminate);
                }
            } else {
                ComboItem terminate = new ComboItem();
                terminate.setCaption(new LocaleString(ResManager.loadKDString("终止", "ProcTemplatePluginUtil_3", "bos-wf-formplugin")));
                terminate.setValue("terminate");
                items.add(terminate);
            }
        }
        // 云之家任务增加强制不采纳
        if (BpmnModelUtil.instanceofYunzhijiaTask(stencilType) && (!filter || optionalItems.contains("forceReject"))) {
            ComboItem terminate = new ComboItem();
            terminate.setCaption((LocaleString) WFMultiLangConstants.getForceRejectName());
            terminate.setValue("forceReject");
            items.add(terminate);
        }
        return items;
    }

    /**
     * Fills in a missing decisionScene from auditType and changes the given JSON objects in place.
     * The returned array holds those same objects. For example, {"auditType":"reject"} gains
     * "decisionScene":"rejectToAllAuditNode". An unknown auditType, or an existing scene, is left
     * as is.
     */
    public static Object initDecisionOptionsScene(JSONArray decisionOptions) {
        JSONArray objects = new JSONArray();
        for (int i = 0; i < decisionOptions.size(); i++) {
            JSONObject object = decisionOptions.getJSONObject(i);
            if (object.get("decisionScene") == null && object.get("auditType") != null) {
                // auditType must be a String here; any other non-null type fails the cast.
                switch ((String) object.get("auditType")) {
                    case "approve":
                        object.put("decisionScene", "approve");
                        break;
                    case "reject":
                        object.put("decisionScene", "rejectToAllAuditNode");
                        break;
                    case "forceReject":
                        object.put("decisionScene", "forceReject");
                        break;
                    case "terminate":
                        object.put("decisionScene", "terminate");
                        break;
                    default:
                        break;
                }
            }
            objects.add(object);
        }
        return objects;
    }

    /**
     * Every element must be a FlowNode, or the cast throws. Returns true as soon as a first node
     * is a UserTask that is not a BillTask, AuditTask or YunzhijiaTask.
     */
    private static boolean isFirstUserTask(List<FlowElement> nodes) {
        for (FlowElement f : nodes) {
            FlowNode flowNode = (FlowNode) f;
            if (BpmnModelUtil.isFirstNodeByModel(flowNode) && flowNode instanceof UserTask
                    && !(flowNode instanceof BillTask) && !(flowNode instanceof AuditTask)
                    && !(flowNode instanceof YunzhijiaTask)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes, in place, items whose number is not among the optional numbers. An Operation's
     * number is its key, and a Map's number is its "auditType". Other element types, and items
     * with no number, are kept. The list must support iterator removal. A null or empty number
     * collection leaves the list untouched.
     */
    public static <T> void filterOptionalDatas(List<T> datas, Collection<String> optionalNumbers) {
        if (datas == null || datas.isEmpty() || optionalNumbers == null || optionalNumbers.isEmpty()) {
            return;
        }
        Iterator<T> iterator = datas.iterator();
        while (iterator.hasNext()) {
            T data = iterator.next();
            String number = null;
            if (data instanceof Operation) {
                number = ((Operation) data).getKey();
            } else if (data instanceof Map) {
                number = (String) ((Map) data).get("auditType");
            }
            if (number != null && !optionalNumbers.contains(number)) {
                iterator.remove();
            }
        }
    }

}
