// Stand-in for the host platform: the submit-and-new operation (submits the bill and opens a new one in the same page).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class SubmitAndNew extends FormOperate {
}
