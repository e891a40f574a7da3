// Stand-in for the host platform: the delete operation of a list or bill.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
}
