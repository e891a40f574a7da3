package kd.bos.workflow.taskcenter.plugin.validate;

/**
 * One next node of a submit and the persons chosen for it, as the extension plug-ins see it in
 * {@link BeforeSubmitCustomEventArgs}.
 */
public class NextUserTaskNode {

    /**
     * The node's id.
     */
    private String nodeValue;

    /**
     * The node's name.
     */
    private String nodeText;

    /**
     * The node's type (UserTask, AuditTask, EndEvent, ...).
     */
    private String nodeType;

    /**
     * The ids of the chosen persons, each followed by "、".
     */
    private String personValue;

    /**
     * The names of the chosen persons, each followed by "、".
     */
    private String personName;

    /**
     * The picture of the first chosen person.
     */
    private String personAvatar;

    /**
     * True when the node ends the process.
     */
    private Boolean endEvent;

    public String getNodeValue() {
        return nodeValue;
    }

    public void setNodeValue(String nodeValue) {
        this.nodeValue = nodeValue;
    }

    public String getNodeText() {
        return nodeText;
    }

    public void setNodeText(String nodeText) {
        this.nodeText = nodeText;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getPersonValue() {
        return personValue;
    }

    public void setPersonValue(String personValue) {
        this.personValue = personValue;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonAvatar() {
        return personAvatar;
    }

    public void setPersonAvatar(String personAvatar) {
        this.personAvatar = personAvatar;
    }

    public Boolean getEndEvent() {
        return endEvent;
    }

    public void setEndEvent(Boolean endEvent) {
        this.endEvent = endEvent;
    }
}
