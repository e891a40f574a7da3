// Stand-in for the workflow engine: a history row of a delegation setting (store entity wf_hidelegatesetting).
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

public class HistoricDelegateSettingEntityImpl implements HistoricDelegateSettingEntity {
    private Long delegateId;
    private Long assignorId;
    private Long trusteeId;
    private String scope;
    private Long processDefinitionId;
    private String delegateNodeId;
    private ILocaleString delegateNodeName;
    private String entraBillId;
    private String delegateRule;
    private String delegateExpression;
    private ILocaleString deleRuleShowText;
    private Date startTime;
    private Date endTime;
    private Boolean sendMsgToAssignor;
    private Boolean receiveTodoTask;
    private String status;
    private Boolean delegateTodo;

    public Long getDelegateId() {
        return delegateId;
    }

    @Override
    public void setDelegateId(Long delegateId) {
        this.delegateId = delegateId;
    }

    public Long getAssignorId() {
        return assignorId;
    }

    @Override
    public void setAssignorId(Long assignorId) {
        this.assignorId = assignorId;
    }

    public Long getTrusteeId() {
        return trusteeId;
    }

    @Override
    public void setTrusteeId(Long trusteeId) {
        this.trusteeId = trusteeId;
    }

    public String getScope() {
        return scope;
    }

    @Override
    public void setScope(String scope) {
        this.scope = scope;
    }

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getDelegateNodeId() {
        return delegateNodeId;
    }

    @Override
    public void setDelegateNodeId(String delegateNodeId) {
        this.delegateNodeId = delegateNodeId;
    }

    public ILocaleString getDelegateNodeName() {
        return delegateNodeName;
    }

    @Override
    public void setDelegateNodeName(ILocaleString delegateNodeName) {
        this.delegateNodeName = delegateNodeName;
    }

    public String getEntraBillId() {
        return entraBillId;
    }

    @Override
    public void setEntraBillId(String entraBillId) {
        this.entraBillId = entraBillId;
    }

    public String getDelegateRule() {
        return delegateRule;
    }

    @Override
    public void setDelegateRule(String delegateRule) {
        this.delegateRule = delegateRule;
    }

    public String getDelegateExpression() {
        return delegateExpression;
    }

    @Override
    public void setDelegateExpression(String delegateExpression) {
        this.delegateExpression = delegateExpression;
    }

    public ILocaleString getDeleRuleShowText() {
        return deleRuleShowText;
    }

    @Override
    public void setDeleRuleShowText(ILocaleString deleRuleShowText) {
        this.deleRuleShowText = deleRuleShowText;
    }

    public Date getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    @Override
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Boolean getSendMsgToAssignor() {
        return sendMsgToAssignor;
    }

    @Override
    public void setSendMsgToAssignor(Boolean sendMsgToAssignor) {
        this.sendMsgToAssignor = sendMsgToAssignor;
    }

    public Boolean getReceiveTodoTask() {
        return receiveTodoTask;
    }

    @Override
    public void setReceiveTodoTask(Boolean receiveTodoTask) {
        this.receiveTodoTask = receiveTodoTask;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getDelegateTodo() {
        return delegateTodo;
    }

    @Override
    public void setDelegateTodo(Boolean delegateTodo) {
        this.delegateTodo = delegateTodo;
    }
}
