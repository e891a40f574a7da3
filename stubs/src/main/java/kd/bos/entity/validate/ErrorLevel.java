// Stand-in for the host platform: how grave a validation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning(1), Error(2), FatalError(3);

    private final int value;

    ErrorLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
