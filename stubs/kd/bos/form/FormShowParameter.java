// Stand-in for the Cosmic platform's FormShowParameter: what a form is opened with.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {

    private final Map<String, Object> customParams = new HashMap<>();

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
