package kd.bos.workflow.design.util;

import java.util.regex.Pattern;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * Small helpers shared by the workflow form plug-ins.
 */
public class PluginUtil {

    private PluginUtil() {
    }

    /**
     * Hides the controls with the given keys on the view.
     */
    public static void setControlInvisible(IFormView view, String... keys) {
        view.setVisible(Boolean.FALSE, keys);
    }

    /**
     * True when the whole input matches the regular expression; a null input never matches.
     */
    public static boolean matchPattern(String regex, String input) {
        return input != null && Pattern.compile(regex).matcher(input).matches();
    }

    /**
     * The default opinion of the decision option with that number on the node, in the instance's
     * texts; empty when the node, the option or its opinion is missing.
     */
    public static ILocaleString getAuditText(String auditNumber, Long processInstanceId, Long processDefinitionId,
            String nodeId) {
        BpmnModel model = WfUtils.getWfService().getRepositoryService().getBpmnModel(processDefinitionId, processInstanceId);
        FlowElement node = null == model ? null : model.getFlowElement(nodeId);
        if (node instanceof UserTask && null != ((UserTask) node).getDecisionOptions()) {
            for (DecisionOption option : ((UserTask) node).getDecisionOptions()) {
                if (null != option.getNumber() && option.getNumber().equals(auditNumber) && null != option.getAuditText()) {
                    String key = nodeId + ".decisionOptions." + option.getId() + ".auditText";
                    return BpmnModelUtil.getMultiLangFieldValue(processInstanceId, key, option.getAuditText());
                }
            }
        }
        return new LocaleString();
    }
}
