// Stand-in for the workflow engine: separate storage of entities; this stand-in has one store, so no
// entity is stored separately.
package kd.bos.workflow.engine.impl.persistence.separatestorage;

public class SeparateStorageUtil {
    public static boolean isSupportSeparateStorage(String entityNumber) {
        return false;
    }
}
