// Stand-in for the SIT base's DataItem: one registered data set of a multi-thread task (its keys, or its total size), cut into pages.
package kd.sit.sitbp.common.api;

import java.util.List;

public class DataItem<T> {

    private final String key;

    private final int pageSize;

    private final List<?> keys;

    private final int totalSize;

    public DataItem(String key, int pageSize, List<?> keys, int totalSize) {
        this.key = key;
        this.pageSize = pageSize;
        this.keys = keys;
        this.totalSize = keys == null ? totalSize : keys.size();
    }

    public String getKey() {
        return key;
    }

    public int getPageSize() {
        return pageSize;
    }

    public List<?> getKeys() {
        return keys;
    }

    public int getTotalSize() {
        return totalSize;
    }
}
