// Stand-in for the SIT base's PageMultiThreadTask: a multi-thread task over a registered total, queried page by page.
package kd.sit.sitbp.common.util.async.model.page;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;
import kd.sit.sitbp.common.util.async.model.AbstractMultiThreadTask;

public abstract class PageMultiThreadTask<T> extends AbstractMultiThreadTask<T> {

    private MultiThreadCase handleCase = MultiThreadCase.BY_PROVIDER;

    /**
     * How the pages get their data; BY_PROVIDER (the only case here): the task's queryData.
     */
    public void setHandleCase(MultiThreadCase handleCase) {
        this.handleCase = handleCase;
    }

    public void addData(String key, int totalSize, int pageSize, int n) {
        dataItemMap.put(key, new DataItem<>(key, pageSize, null, totalSize));
    }

    protected abstract List<T> queryData(String key, int pageIndex, int pageSize);

    protected List<T> keysAdapterToData(int pageIndex, int pageSize) {
        return new ArrayList<>(0);
    }

    @Override
    protected List<Callable<DataBatch<T>>> batchQueries() {
        List<Callable<DataBatch<T>>> queries = new ArrayList<>();
        for (DataItem<T> item : dataItemMap.values()) {
            int pages = (item.getTotalSize() + item.getPageSize() - 1) / item.getPageSize();
            for (int page = 0; page < pages; page++) {
                int pageIndex = page;
                queries.add(() -> {
                    List<T> data = queryData(item.getKey(), pageIndex, item.getPageSize());
                    return new DataBatch<>(item.getKey(), pageIndex, pageIndex * item.getPageSize(),
                            data == null ? keysAdapterToData(pageIndex, item.getPageSize()) : data);
                });
            }
        }
        return queries;
    }
}
