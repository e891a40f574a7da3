package kd.bos.workflow.taskcenter.plugin.util;

/**
 * Images of the approval pages and chats, by the address the client loads them from.
 */
public enum PictureResourceEnum {

    /**
     * Thumbnail of the card shared into a Yunzhijia discussion of an approval.
     */
    DISCUSS_YZJ_YDSP("/images/pc/workflow/discuss_yzj_ydsp.png");

    private final String value;

    PictureResourceEnum(String value) {
        this.value = value;
    }

    /**
     * The image address.
     */
    public String getValue() {
        return value;
    }
}
