package kd.bos.workflow.management.plugin.delegatesetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A delegation setting handed to the enable task: its id and the names of its assignor and
 * trustee. Other properties of the producer are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DelegateSettingDTO {
    private Long id;
    private String assignorName;
    private String trusteeName;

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
}
