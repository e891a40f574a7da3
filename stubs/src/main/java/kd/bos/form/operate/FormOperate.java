// Stand-in for the host platform: an operation of a form, by its key.
package kd.bos.form.operate;

public class FormOperate {
    private String operateKey;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
