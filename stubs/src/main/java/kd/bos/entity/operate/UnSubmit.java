// Stand-in for the host platform: the unsubmit operation (a submitted bill back to its draft).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class UnSubmit extends FormOperate {
}
