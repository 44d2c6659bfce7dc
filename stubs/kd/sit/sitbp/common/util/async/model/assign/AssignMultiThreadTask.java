// Stand-in for the SIT base's AssignMultiThreadTask: a multi-thread task over given keys, queried chunk by chunk.
package kd.sit.sitbp.common.util.async.model.assign;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.util.async.model.AbstractMultiThreadTask;

public abstract class AssignMultiThreadTask<T> extends AbstractMultiThreadTask<T> {

    private static final String DEFAULT_KEY = "default";

    public void addData(int pageSize, List<?> keys) {
        addData(DEFAULT_KEY, pageSize, keys, 1);
    }

    public void addData(String key, int pageSize, List<?> keys, int n) {
        dataItemMap.put(key, new DataItem<>(key, pageSize, new ArrayList<>(keys), 0));
    }

    protected abstract List<T> queryData(String key, List<?> keys);

    @Override
    protected List<Callable<DataBatch<T>>> batchQueries() {
        List<Callable<DataBatch<T>>> queries = new ArrayList<>();
        for (DataItem<T> item : dataItemMap.values()) {
            List<?> keys = item.getKeys();
            for (int start = 0; start < keys.size(); start += item.getPageSize()) {
                List<?> chunk = keys.subList(start, Math.min(start + item.getPageSize(), keys.size()));
                int batchIndex = queries.size();
                int startIndex = start;
                queries.add(() -> {
                    List<T> data = queryData(item.getKey(), chunk);
                    return new DataBatch<>(item.getKey(), batchIndex, startIndex, data == null ? new ArrayList<>() : data);
                });
            }
        }
        return queries;
    }
}
