// Stand-in for the host platform: an operation of a form's metadata (its key).
package kd.bos.metadata.entity.operation;

public class Operation {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
