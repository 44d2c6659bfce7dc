// Stand-in for the Cosmic platform's ILocaleString: a multi-language text.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    void setLocaleValue(String value);
}
