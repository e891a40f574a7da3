// Stand-in for the workflow engine: a history row of a delegation setting.
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

public interface HistoricDelegateSettingEntity {
    void setDelegateId(Long delegateId);

    void setAssignorId(Long assignorId);

    void setTrusteeId(Long trusteeId);

    void setScope(String scope);

    void setProcessDefinitionId(Long processDefinitionId);

    void setDelegateNodeId(String delegateNodeId);

    void setDelegateNodeName(ILocaleString delegateNodeName);

    void setEntraBillId(String entraBillId);

    void setDelegateRule(String delegateRule);

    void setDelegateExpression(String delegateExpression);

    void setDeleRuleShowText(ILocaleString deleRuleShowText);

    void setStartTime(Date startTime);

    void setEndTime(Date endTime);

    void setSendMsgToAssignor(Boolean sendMsgToAssignor);

    void setReceiveTodoTask(Boolean receiveTodoTask);

    void setStatus(String status);

    void setDelegateTodo(Boolean delegateTodo);
}
