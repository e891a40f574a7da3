// Stand-in for the host platform: the root control of a form: the controls of its layout, in order.
package kd.bos.form.container;

public class FormRoot extends Container {
}
