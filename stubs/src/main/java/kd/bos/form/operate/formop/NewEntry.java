// Stand-in for the host platform: the operation that adds a row to an entry.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
    @Override
    public String getType() {
        return "newentry";
    }
}
