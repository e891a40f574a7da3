// Stand-in for the workflow engine: an audit (approval) node and its settings (bill settings are those of
// every user task).
package kd.bos.workflow.bpmn.model;

/**
 * Holds an audit node's settings on top of those it inherits from UserTask; each setter only
 * stores its value and each getter returns it, so until set the flags read false and the setting
 * models read null.
 */
public class AuditTask extends UserTask {
    private AuditPointModel auditPointModel;
    private boolean countersigned;
    private boolean allowUploadProcAttach;
    private boolean allowRejectAndGoBack;
    /** True when a reject may go back to any node the instance passed. */
    private boolean dynamicReject;
    private ParticipantStrategy participantStrategy;
    private AllowNextPersonSettingModel allowNextPersonSettingModel;
    private BtnModel btnModel;
    private AdvAppSchemeModel advAppSchemeModel;

    public AuditPointModel getAuditPointModel() {
        return auditPointModel;
    }

    public void setAuditPointModel(AuditPointModel auditPointModel) {
        this.auditPointModel = auditPointModel;
    }

    public boolean isCountersigned() {
        return countersigned;
    }

    public void setCountersigned(boolean countersigned) {
        this.countersigned = countersigned;
    }

    public boolean isAllowUploadProcAttach() {
        return allowUploadProcAttach;
    }

    public void setAllowUploadProcAttach(boolean allowUploadProcAttach) {
        this.allowUploadProcAttach = allowUploadProcAttach;
    }

    public boolean isAllowRejectAndGoBack() {
        return allowRejectAndGoBack;
    }

    public void setAllowRejectAndGoBack(boolean allowRejectAndGoBack) {
        this.allowRejectAndGoBack = allowRejectAndGoBack;
    }

    public boolean isDynamicReject() {
        return dynamicReject;
    }

    public void setDynamicReject(boolean dynamicReject) {
        this.dynamicReject = dynamicReject;
    }

    public ParticipantStrategy getParticipantStrategy() {
        return participantStrategy;
    }

    public void setParticipantStrategy(ParticipantStrategy participantStrategy) {
        this.participantStrategy = participantStrategy;
    }

    public AllowNextPersonSettingModel getAllowNextPersonSettingModel() {
        return allowNextPersonSettingModel;
    }

    public void setAllowNextPersonSettingModel(AllowNextPersonSettingModel allowNextPersonSettingModel) {
        this.allowNextPersonSettingModel = allowNextPersonSettingModel;
    }

    public BtnModel getBtnModel() {
        return btnModel;
    }

    public void setBtnModel(BtnModel btnModel) {
        this.btnModel = btnModel;
    }

    public AdvAppSchemeModel getAdvAppSchemeModel() {
        return advAppSchemeModel;
    }

    public void setAdvAppSchemeModel(AdvAppSchemeModel advAppSchemeModel) {
        this.advAppSchemeModel = advAppSchemeModel;
    }
}
