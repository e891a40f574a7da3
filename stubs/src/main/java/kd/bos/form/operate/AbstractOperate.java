// Stand-in for the host platform: the base of operations; an operation has a type (save, newentry, ...).
package kd.bos.form.operate;

public abstract class AbstractOperate {
    public abstract String getType();
}
