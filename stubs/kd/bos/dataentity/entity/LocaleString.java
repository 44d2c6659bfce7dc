// Stand-in for the Cosmic platform's LocaleString: a text per language, zh_CN by default.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> values) {
        LocaleString text = new LocaleString();
        text.putAll(values);
        return text;
    }

    @Override
    public String getLocaleValue() {
        // This stub always reads and writes only the zh_CN entry, unlike the platform, which uses
        // the current language.
        return get("zh_CN");
    }

    @Override
    public void setLocaleValue(String value) {
        put("zh_CN", value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
