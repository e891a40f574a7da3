/*
 * Decides which portal menus to hide for a user's application menu request. Hiding only happens
 * when the input map is present, the current request language is not zh_CN and multilingual log
 * display is turned off. Otherwise the result is an empty map. The application ids are checked in
 * a fixed order: WF_APPID, BPM_APPID, CTS_APPID, BEC_APPID. The first one found in the input keys
 * decides the whole answer, so the result holds at most one application's fixed menu id set.
 * userId does not affect the result.
 */
package kd.bos.workflow.plugin;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.portal.service.IPortalAppMenuFacade;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

public class WorkFLowPortalHideMenuService implements IPortalAppMenuFacade {

    private static final String WF_APPID = "a479ec06000000ac";

    private static final String CTS_APPID = "18XR3MJ0W0ET";

    private static final String BEC_APPID = "0P2FWW95+QU6";

    private static final String BPM_APPID = "194JD185SVFC";

    @Override
    public Map<String,Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String,Set<String>> appIdAndMenuIdMap) {
        boolean isAppMapNotNull = WfUtils.isNotNullObject(appIdAndMenuIdMap);
        // The enum names are compared, so any language other than zh_CN, such as en_US, makes
        // menus eligible for hiding.
        boolean isNotZhCn = !Lang.zh_CN.name().equals(RequestContext.get().getLang().name());

        // 如果开启多语言显示则不隐藏
        if (!isAppMapNotNull || !isNotZhCn || WfConfigurationUtil.isEnableShowMutiLangLog()) {
            // The shared immutable empty map is returned, so callers must not add to it.
            return Collections.EMPTY_MAP;
        }

        // Branch order matters: if the input has keys for both WF_APPID and BPM_APPID, only the
        // WF_APPID menus are returned.
        if (appIdAndMenuIdMap.containsKey(WF_APPID)) {
            // The result map always has exactly one entry, so its capacity is sized to one.
            Map<String,Set<String>> hideMenu = new HashMap<>(1);
            Set<String> menuIds = new HashSet<>(16);
            menuIds.add("1616568752738984960");
            menuIds.add("1629830981672257536");
            menuIds.add("1657874101462652928");
            menuIds.add("1489119380217279488");
            menuIds.add("M1A++W+C5FZ");
            menuIds.add("1742840749155684352");
            menuIds.add("M1B68/54Y00");
            menuIds.add("1403742472558897152");
            hideMenu.put(WF_APPID,menuIds);
            return hideMenu;
        } else if (appIdAndMenuIdMap.containsKey(BPM_APPID)) {
            Map<String,Set<String>> hideMenu = new HashMap<>(1);
            Set<String> menuIds = new HashSet<>(16);
            menuIds.add("1+N3S9GEQXU+");
            menuIds.add("1742846353668576256");
            menuIds.add("1+N4M03LBTFW");
            hideMenu.put(BPM_APPID,menuIds);
            return hideMenu;
        } else if (appIdAndMenuIdMap.containsKey(CTS_APPID)) {
            // The Guava helpers size these collections for the expected number of entries instead
            // of using a raw capacity.
            Map<String,Set<String>> hideMenu = Maps.newHashMapWithExpectedSize(1);
            Set<String> menuIds = Sets.newHashSetWithExpectedSize(2);
            menuIds.add("1721664622802516992");
            menuIds.add("1854991398609147904");
            hideMenu.put(CTS_APPID,menuIds);
            return hideMenu;
        } else if (appIdAndMenuIdMap.containsKey(BEC_APPID)) {
            Map<String,Set<String>> hideMenu = Maps.newHashMapWithExpectedSize(1);
            Set<String> menuIds = Sets.newHashSetWithExpectedSize(2);
            menuIds.add("0QKZ7UPHZS41");
            menuIds.add("0QKZ4G/=4B/S");
            menuIds.add("0P2GI2U72BSA");
            hideMenu.put(BEC_APPID,menuIds);
            return hideMenu;
        }

        // The input holds none of the four listed application ids, so nothing is hidden.
        return Collections.EMPTY_MAP;
    }

}
