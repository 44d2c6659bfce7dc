// Host part of the stand-in platform: the in-memory maps behind the app and page caches, one map per app name or page, whichever API reaches it.
package kd.bos.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Caches {

    private static final Map<String, Map<String, Object>> MAPS = new ConcurrentHashMap<>();

    private Caches() {
    }

    public static Map<String, Object> app(String appName) {
        return MAPS.computeIfAbsent("app:" + appName, key -> new ConcurrentHashMap<>());
    }

    public static Map<String, Object> page(String pageId) {
        return MAPS.computeIfAbsent("page:" + pageId, key -> new ConcurrentHashMap<>());
    }
}
