// Stand-in for the host platform: the save-and-new operation (saves the bill and opens a new one in the same page).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class SaveAndNew extends FormOperate {
}
