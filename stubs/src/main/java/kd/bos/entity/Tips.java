// Stand-in for the host platform: a list of tips to show together (its text, and links placed in it at #{index}).
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private LocaleString content;
    private boolean link;
    private List<Map<String, Object>> linkData;

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    public List<Map<String, Object>> getLinkData() {
        return linkData;
    }

    public void setLinkData(List<Map<String, Object>> linkData) {
        this.linkData = linkData;
    }
}
