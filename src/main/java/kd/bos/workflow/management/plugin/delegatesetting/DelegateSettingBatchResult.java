package kd.bos.workflow.management.plugin.delegatesetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The outcome of enabling one delegation setting in the enable task: the setting, whether it was
 * enabled and, when not, why.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DelegateSettingBatchResult {
    private Long id;
    private String assignorName;
    private String trusteeName;
    private boolean success;
    private String message;

    /**
     * Takes the setting's id and the names of its assignor and trustee.
     */
    public void from(DelegateSettingDTO dto) {
        this.id = dto.getId();
        this.assignorName = dto.getAssignorName();
        this.trusteeName = dto.getTrusteeName();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAssignorName() {
        return assignorName;
    }

    public void setAssignorName(String assignorName) {
        this.assignorName = assignorName;
    }

    public String getTrusteeName() {
        return trusteeName;
    }

    public void setTrusteeName(String trusteeName) {
        this.trusteeName = trusteeName;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
