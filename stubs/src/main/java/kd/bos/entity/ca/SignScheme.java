// Stand-in for the host platform: the signing scheme of an entity (signOperate: JSON list of operations).
package kd.bos.entity.ca;

public class SignScheme {
    private String signOperate;

    public String getSignOperate() {
        return signOperate;
    }

    public void setSignOperate(String signOperate) {
        this.signOperate = signOperate;
    }
}
