package kd.bos.workflow.taskcenter.plugin.validate;

/**
 * One button of a mobile approval page's toolbar, as the page builds it and the extension plug-ins
 * may change it: a bar item, or an item of the drop-down of the bar item parentKey. The business
 * scene tells what the button does: one of the constants here, an audit type (approve, reject,
 * terminate, forceReject) or the number of an extension operation.
 */
public class ApprovalButtonSetting {

    public static final String BUSINESSSCENE_AUDIT_TYPE_APPROVE = "approve";

    public static final String BUSINESSSCENE_AUDIT_TYPE_REJECT = "reject";

    public static final String BUSINESSSCENE_BUTTON_WITHDRAW = "withdraw";

    public static final String BUSINESSSCENE_BUTTON_VIEWFLOWCHART = "viewflowchart";

    public static final String BUSINESSSCENE_BUTTON_PRECOMPUTATOR = "precomputator";

    public static final String BUSINESSSCENE_BUTTON_ALL_APPROVAL_RECORD = "allapprovalrecord";

    public static final String BUSINESSSCENE_BUTTON_COORDINATE = "coordinate";

    public static final String BUSINESSSCENE_BUTTON_COORTRANSFER = "coordinatetransfer";

    public static final String BUSINESSSCENE_BUTTON_REMINDER = "reminder";

    public static final String BUSINESSSCENE_BUTTON_GROUPDISCUSS = "groupdiscuss";

    public static final String BUSINESSSCENE_BUTTON_REVIEWDISCUSS = "reviewdiscuss";

    public static final String BUSINESSSCENE_BUTTON_TRANSFER = "transfer";

    public static final String BUSINESSSCENE_BUTTON_CIRCULATION = "circulation";

    public static final String BUSINESSSCENE_BUTTON_ADDSIGN = "addsign";

    /**
     * What the button does; may be null.
     */
    private String businessScene;

    /**
     * The control key of the button.
     */
    private String key;

    /**
     * The caption; may be null.
     */
    private String name;

    /**
     * The bar item whose drop-down holds the button; null for a bar item.
     */
    private String parentKey;

    private String backColor;

    private String foreColor;

    private String imageUrl;

    public String getBusinessScene() {
        return businessScene;
    }

    public void setBusinessScene(String businessScene) {
        this.businessScene = businessScene;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
