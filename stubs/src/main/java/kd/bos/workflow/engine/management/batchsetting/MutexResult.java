// Stand-in for the workflow engine: the answer to a request for the batch-setting mutex lock (whether it
// was granted and, if not, the user who holds it).
package kd.bos.workflow.engine.management.batchsetting;

public class MutexResult {
    private final boolean success;
    private final String lockKey;
    private final Object holder;

    public MutexResult(boolean success, String lockKey, Object holder) {
        this.success = success;
        this.lockKey = lockKey;
        this.holder = holder;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getLockKey() {
        return lockKey;
    }

    public Object getHolder() {
        return holder;
    }
}
