// Stand-in for the HR base's HRAppCache: the app cache of an app name, the same in-memory map that the other cache APIs reach.
package kd.hr.hbp.common.cache;

import java.util.Map;

import kd.bos.host.Caches;

public class HRAppCache {

    public static IHRAppCache get(String appName) {
        Map<String, Object> map = Caches.app(appName);
        return new IHRAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(map.get(key));
            }

            @Override
            public void put(String key, Object value) {
                map.put(key, value);
            }

            @Override
            public void remove(String key) {
                map.remove(key);
            }
        };
    }
}
