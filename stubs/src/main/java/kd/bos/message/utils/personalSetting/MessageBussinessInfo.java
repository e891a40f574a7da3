// Stand-in for the host platform: a business message for the message centre.
package kd.bos.message.utils.personalSetting;

import java.util.Map;

public class MessageBussinessInfo {
    private String type;
    private Map<String, Object> data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /** The kinds of business message. */
    public enum Type {
        RECORDREADTIME("recordReadTime");

        private final String number;

        Type(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
