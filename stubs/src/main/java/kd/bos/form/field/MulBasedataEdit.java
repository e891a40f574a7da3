// Stand-in for the host platform: a field that holds several base-data rows.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
