// Stand-in for the SIT base's SITAppCache: the app cache of an app name, the same in-memory map that the other cache APIs reach.
package kd.sit.sitbp.common.cache;

import java.util.Map;

import kd.bos.host.Caches;

public class SITAppCache {

    public static ISITAppCache get(String appName) {
        Map<String, Object> map = Caches.app(appName);
        return map::put;
    }
}
