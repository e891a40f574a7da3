package kd.bos.workflow.component.approvalrecord;

/**
 * An attachment of an approval record entry. The id is the attachment's key as text.
 */
public class ApprovalAttachmentInfo {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
