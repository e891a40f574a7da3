// Stand-in for the workflow engine: the nodes of a process and the persons an approver may pick as the next
// participants. A node's range comes from its allow-next-person setting (allowList, requiredList, blackList
// of AllowNextPersonSetting) and is kept in the page cache under btnAllowNextPerson_* keys followed by the
// node id: _allow / _allow_list / _allow_list_exist (the pick is limited to a list), _allow_required_list
// (persons that must stay picked), _black / _blackList_list (persons that may not be picked).
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.delegate.VariableScope;

public class ParticipantRangeUtil {
    private static final String PREFIX = "btnAllowNextPerson_";

    /** The node of the definition (or of the instance's definition), or null. */
    @SuppressWarnings("unchecked")
    public static <T extends FlowElement> T getFlowElement(Long procDefId, Long procInstId, String nodeId, String entityNumber) {
        BpmnModel model = new RepositoryService().getBpmnModel(procDefId, procInstId);
        return model == null ? null : (T) model.getFlowElement(nodeId);
    }

    /** The page-cache entries of the node's range of next persons. */
    public static Map<String, String> setPageCacheForAllowNextPerson(UserTask element, VariableScope execution, String nodeId, String businessKey) {
        Map<String, String> cache = new HashMap<>();
        AllowNextPersonSetting setting = element instanceof AuditTask && ((AuditTask) element).getAllowNextPersonSettingModel() != null
                ? ((AuditTask) element).getAllowNextPersonSettingModel().getAllowNextPersonSetting() : null;
        if (setting == null) {
            return cache;
        }
        boolean allow = setting.getAllowList() != null && !setting.getAllowList().isEmpty();
        boolean black = setting.getBlackList() != null && !setting.getBlackList().isEmpty();
        cache.put(PREFIX + "allow" + nodeId, String.valueOf(allow));
        cache.put(PREFIX + "allow_list_exist" + nodeId, String.valueOf(allow));
        cache.put(PREFIX + "black" + nodeId, String.valueOf(black));
        if (allow) {
            cache.put(PREFIX + "allow_list" + nodeId, JSON.toJSONString(setting.getAllowList()));
        }
        if (black) {
            cache.put(PREFIX + "blackList_list" + nodeId, JSON.toJSONString(setting.getBlackList()));
        }
        if (setting.getRequiredList() != null && !setting.getRequiredList().isEmpty()) {
            cache.put(PREFIX + "allow_required_list" + nodeId, JSON.toJSONString(setting.getRequiredList()));
        }
        return cache;
    }

    /** The required persons that are not black-listed. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<Object> getRequiredSelectedPersonValues(List blackList, String nodeId, List requiredList) {
        List<Object> values = new ArrayList<>();
        for (Object value : requiredList == null ? Collections.emptyList() : requiredList) {
            if (!contains(blackList, value)) {
                values.add(value);
            }
        }
        return values;
    }

    private static boolean contains(List<?> values, Object value) {
        for (Object v : values == null ? Collections.emptyList() : values) {
            if (String.valueOf(v).equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> list(Map<String, String> cache, String key) {
        String text = cache.get(key);
        return text == null || text.isEmpty() ? new ArrayList<>() : JSON.parseArray(text, Object.class);
    }

    /** The filters of the person list: within the node's allowed persons (and the picked ones), none black-listed. */
    public static List<QFilter> getQFilters(Map<String, String> cache, String nodeId, List<Object> selected) {
        List<QFilter> filters = new ArrayList<>();
        if (Boolean.parseBoolean(cache.get(PREFIX + "allow" + nodeId))) {
            List<Object> allowed = list(cache, PREFIX + "allow_list" + nodeId);
            if (selected != null) {
                allowed.addAll(selected);
            }
            filters.add(new QFilter("id", "in", allowed));
        }
        List<Object> black = list(cache, PREFIX + "blackList_list" + nodeId);
        if (!black.isEmpty()) {
            filters.add(new QFilter("id", "not in", black));
        }
        return filters;
    }

    /** A list filter of the filters, or null without any. */
    public static ListFilterParameter getListFilterParameter(List<QFilter> filters) {
        if (filters == null || filters.isEmpty()) {
            return null;
        }
        ListFilterParameter parameter = new ListFilterParameter();
        parameter.getQFilters().addAll(filters);
        return parameter;
    }

    /** The persons picked before and the node's required persons, once each. */
    public static Object[] getFinalSelectedPersonValues(Map<String, String> cache, String nodeId, List<Object> selected) {
        Set<String> values = new LinkedHashSet<>();
        for (Object value : selected == null ? Collections.emptyList() : selected) {
            values.add(String.valueOf(value));
        }
        for (Object value : list(cache, PREFIX + "allow_required_list" + nodeId)) {
            values.add(String.valueOf(value));
        }
        return values.toArray();
    }

    /** The person list as a floating picker on a mobile client that returns to the callback. */
    public static FormShowParameter getAllowPersonParameterForMob(ListShowParameter parameter, CloseCallBack callBack) {
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCloseCallBack(callBack);
        if (parameter.getBillFormId() == null) {
            parameter.setBillFormId("bos_user");
        }
        return parameter;
    }

    /**
     * As above, with the picked persons selected and the filters added, limited to users of the current user's
     * type; custom param isShow false when that type is unknown.
     */
    public static FormShowParameter getAllowPersonParameterForMob(ListShowParameter parameter, CloseCallBack callBack, List<Object> selected, List<QFilter> filters) {
        getAllowPersonParameterForMob(parameter, callBack);
        if (selected != null && !selected.isEmpty()) {
            parameter.setSelectedRows(selected.toArray());
        }
        if (filters != null) {
            parameter.getListFilterParameter().getQFilters().addAll(filters);
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Integer type = UserServiceHelper.getUserBaseTypeByIds(Collections.singletonList(userId)).get(userId);
        if (type == null) {
            parameter.setCustomParam("isShow", Boolean.FALSE);
        } else {
            parameter.getListFilterParameter().getQFilters().add(new QFilter("usertype", "=", type));
        }
        return parameter;
    }
}
