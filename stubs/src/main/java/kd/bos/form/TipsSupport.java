// Stand-in for the host platform: the base of controls that can show tips (forms as tooltips).
package kd.bos.form;

import kd.bos.form.control.Control;

public class TipsSupport extends Control {
}
