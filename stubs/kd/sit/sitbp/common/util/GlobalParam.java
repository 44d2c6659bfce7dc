// Stand-in for the SIT base's GlobalParam: values shared during one request, kept per thread.
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.Map;

public class GlobalParam {

    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return PARAMS.get().get(key);
    }

    public static void set(String key, Object value) {
        PARAMS.get().put(key, value);
    }

    public static Object getOrDefault(String key, Object defaultValue) {
        return PARAMS.get().getOrDefault(key, defaultValue);
    }

    public static void remove(String key) {
        PARAMS.get().remove(key);
    }

    public static void remove() {
        PARAMS.get().clear();
    }
}
