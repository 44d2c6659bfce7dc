// Stand-in for the HR base's IHRAppCache: a cache of one app.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
