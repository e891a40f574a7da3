// Stand-in for the host platform: a status-changing operation of a list or bill (enable, disable, ...).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class StatusConvert extends FormOperate {
}
