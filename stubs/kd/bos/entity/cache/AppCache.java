// Stand-in for the Cosmic platform's AppCache: the app cache of an app name, the same in-memory map that the other cache APIs reach.
package kd.bos.entity.cache;

import java.util.Map;

import kd.bos.host.Caches;

public class AppCache {

    public static IAppCache get(String appName) {
        Map<String, Object> map = Caches.app(appName);
        return new IAppCache() {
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
