// Stand-in for the host platform: the portal's hook that hides menus of apps.
package kd.bos.portal.service;

import java.util.Map;
import java.util.Set;

public interface IPortalAppMenuFacade {
    Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap);
}
