// Stand-in for the host platform: helpers on business objects of the store.
package kd.bos.workflow.util;

import kd.bos.host.Store;

public class WfBOUtil {
    /** Whether the entity has a row with that key. */
    public static boolean existByORM(String entityName, String pk) {
        return pk != null && Store.find(entityName, pk) != null;
    }
}
