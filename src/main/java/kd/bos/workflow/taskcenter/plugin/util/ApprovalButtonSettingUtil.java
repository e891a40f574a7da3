package kd.bos.workflow.taskcenter.plugin.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSetting;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSettingCustomEvent;

/**
 * Builds the toolbar buttons of the mobile approval pages: the pages collect the buttons as
 * settings, the plug-ins of the view may change them in a custom event, then the buttons go onto
 * the toolbar.
 */
public class ApprovalButtonSettingUtil {

    /**
     * Key of the custom event that lets the plug-ins change the buttons.
     */
    public static final String CUSTOMEVENT_KEY = "approvalButtonSettingCustomEvent";

    private ApprovalButtonSettingUtil() {
    }

    /**
     * Adds a bar item and appends its key to the comma list of button keys.
     */
    public static void setApprovalButtonSettingForMBarItem(List<ApprovalButtonSetting> settings, StringBuilder btnkeys,
            String businessScene, String name, String key, String backColor, String foreColor) {
        setApprovalButtonSettingForMBarItem(settings, btnkeys, businessScene, name, key, backColor, foreColor, null);
    }

    /**
     * Adds a bar item with its image and appends its key to the comma list of button keys.
     */
    public static void setApprovalButtonSettingForMBarItem(List<ApprovalButtonSetting> settings, StringBuilder btnkeys,
            String businessScene, String name, String key, String backColor, String foreColor, String imageUrl) {
        ApprovalButtonSetting setting = setting(businessScene, key, name, imageUrl);
        setting.setBackColor(backColor);
        setting.setForeColor(foreColor);
        settings.add(setting);
        appendKey(btnkeys, key);
    }

    /**
     * Adds an item to the drop-down of the bar item parentKey and appends its key to the comma list
     * of button keys.
     */
    public static void setApprovalButtonSettingForDropdownItem(List<ApprovalButtonSetting> settings, StringBuilder btnkeys,
            String parentKey, String businessScene, String key, String name, String imageUrl) {
        ApprovalButtonSetting setting = setting(businessScene, key, name, imageUrl);
        setting.setParentKey(parentKey);
        settings.add(setting);
        appendKey(btnkeys, key);
    }

    /**
     * A control key on the client is lower case (a decision number such as "D01" gives the button
     * "d01"), so the pages find the key of a click in the comma list.
     */
    private static ApprovalButtonSetting setting(String businessScene, String key, String name, String imageUrl) {
        ApprovalButtonSetting setting = new ApprovalButtonSetting();
        setting.setBusinessScene(businessScene);
        setting.setKey(key.toLowerCase());
        setting.setName(name);
        setting.setImageUrl(imageUrl);
        return setting;
    }

    private static void appendKey(StringBuilder btnkeys, String key) {
        if (btnkeys.length() > 0) {
            btnkeys.append(',');
        }
        btnkeys.append(key.toLowerCase());
    }

    /**
     * Fires the custom event with the buttons by toolbar key to the plug-ins of the view; the event
     * carries back what they made of them.
     */
    public static ApprovalButtonSettingCustomEvent fireCustomEvent(String scene, Map<String, List<ApprovalButtonSetting>> settingMap,
            IFormView view) {
        ApprovalButtonSettingCustomEvent event = new ApprovalButtonSettingCustomEvent(view, CUSTOMEVENT_KEY, CUSTOMEVENT_KEY,
                scene, settingMap);
        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(event);
        return event;
    }

    /**
     * Puts the event's buttons of that toolbar onto the toolbar of the mobile page: its metadata
     * lists the items (key, name, scene, colours, image and, for a drop-down item, the bar item).
     */
    public static void addDynamicApprovalButtonSettingForMob(ApprovalButtonSettingCustomEvent event, String toolbarKey,
            IFormView view) {
        Map<String, List<ApprovalButtonSetting>> settingMap = event.getApprovalButtonSettings();
        List<ApprovalButtonSetting> settings = null == settingMap ? null : settingMap.get(toolbarKey);
        List<Map<String, Object>> items = new ArrayList<>();
        if (null != settings) {
            for (ApprovalButtonSetting setting : settings) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("key", setting.getKey());
                item.put("name", setting.getName());
                item.put("businessScene", setting.getBusinessScene());
                item.put("parentKey", setting.getParentKey());
                item.put("backColor", setting.getBackColor());
                item.put("foreColor", setting.getForeColor());
                item.put("imageUrl", setting.getImageUrl());
                items.add(item);
            }
        }
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("items", items);
        view.updateControlMetadata(toolbarKey, metadata);
    }
}
