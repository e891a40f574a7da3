// Stand-in for the host platform: a list column of a multi-select combo field.
package kd.bos.list;

public class MulComboListColumn extends ComboListColumn {
}
