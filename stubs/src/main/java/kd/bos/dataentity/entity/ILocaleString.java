// Stand-in for the host platform: a text per language (key = language name such as zh_CN).
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();

    void setLocaleValue_zh_CN(String value);

    void setItem(String lang, String value);

    String getLocaleValue_zh_TW();
}
