// Stand-in for the host platform: distributed locks. A lock held is a store row of "dlock" (id = the lock's
// key, description); a run file may hold one to play another holder. Taking and releasing are logged.
package kd.bos.dlock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class DLock implements AutoCloseable {
    private static final String ENTITY = "dlock";

    private final String key;
    private final String description;
    private boolean held;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    /** Who holds the lock, or null when it is free. */
    public static DLockInfo getLockInfo(String key) {
        DynamicObject row = Store.find(ENTITY, key);
        return row == null ? null : new DLockInfo(key, row.getString("description"));
    }

    /** The lock without waiting for the other nodes of a cluster; the same lock here. */
    public DLock fastMode() {
        return this;
    }

    /** Takes the lock when it is free; a lock held by another stays held (no waiting here). */
    public boolean tryLock(long waitMillis) {
        if (Store.find(ENTITY, key) != null) {
            return false;
        }
        DynamicObject row = new DynamicObject();
        row.set("id", key);
        row.set("description", description);
        Store.save(ENTITY, row);
        Store.log("lock", key);
        held = true;
        return true;
    }

    public void unlock() {
        if (held) {
            Store.delete(ENTITY, new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "=", key)});
            Store.log("unlock", key);
            held = false;
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
