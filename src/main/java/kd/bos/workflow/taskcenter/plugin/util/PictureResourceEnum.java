package kd.bos.workflow.taskcenter.plugin.util;

/**
 * Pictures of the workflow pages, by their address on the server.
 */
public enum PictureResourceEnum {

    /**
     * The card picture of a Yunzhijia discussion group about an approval.
     */
    DISCUSS_YZJ_YDSP("/icons/pc/entrance/wf_discuss_yzj_ydsp.png");

    private final String value;

    PictureResourceEnum(String value) {
        this.value = value;
    }

    /**
     * The picture's address.
     */
    public String getValue() {
        return value;
    }
}
