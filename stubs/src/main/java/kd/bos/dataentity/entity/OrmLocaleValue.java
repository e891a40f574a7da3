// Stand-in for the host platform: the multi-language text a multi-language field of a data row holds.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;
}
