// Stand-in for the host platform: the data type of a Java class.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.clr.DataEntityType;

public class OrmUtils {
    public static DataEntityType getDataEntityType(Class<?> type) {
        return new DataEntityType(type);
    }
}
