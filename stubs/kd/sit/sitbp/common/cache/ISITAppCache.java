// Stand-in for the SIT base's ISITAppCache: a cache of one app.
package kd.sit.sitbp.common.cache;

public interface ISITAppCache {

    void put(String key, Object value);
}
