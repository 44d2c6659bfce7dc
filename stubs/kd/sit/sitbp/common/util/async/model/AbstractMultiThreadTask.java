// Stand-in for the SIT base's multi-thread task base: the life of a task (progress bar, before, queries on the prepare pool, handling on the handle pool, after) and its merged result.
package kd.sit.sitbp.common.util.async.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

public abstract class AbstractMultiThreadTask<T> {

    private static final Log LOGGER = LogFactory.getLog(AbstractMultiThreadTask.class);

    protected ProcessHandler processHandler;

    protected BatchResult<T> finalResult = new BatchResult<>(true, null);

    protected final Map<String, DataItem<T>> dataItemMap = new LinkedHashMap<>();

    protected int getTotalSize() {
        int total = 0;
        for (DataItem<T> item : dataItemMap.values()) {
            total += item.getTotalSize();
        }
        return total;
    }

    protected BaseResult<?> beforePrepareDataBatch() {
        return BaseResult.success(null);
    }

    protected abstract ProcessHandler openProcessHandler();

    protected abstract BatchResult<T> handleData(DataBatch<T> dataBatch);

    protected BaseResult<T> afterHandleDataBatch(int status) {
        processHandler.close(closeParams(status));
        return BaseResult.success(null);
    }

    protected Map<String, Object> closeParams(int status) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("status", status);
        return params;
    }

    protected long dealNum() {
        return (long) finalResult.getSuccessResult().size() + finalResult.getFailResultOriginal().size();
    }

    protected void appendLog(String msg) {
        LOGGER.info("multi-thread task {}: {}", getClass().getSimpleName(), msg);
    }

    /**
     * One query per page of each registered data item, each giving one batch.
     */
    protected abstract List<Callable<DataBatch<T>>> batchQueries();

    /**
     * Runs the whole life of the task and gives the merged result (MultiThreadTaskExecutor calls it).
     */
    public final BatchResult<T> run(ExecutorService preparePool, ExecutorService handlePool) {
        ProcessHandler opened = openProcessHandler();
        processHandler = opened == null ? ProcessHandler.DEFAULT : opened;
        BaseResult<?> before = beforePrepareDataBatch();
        if (before != null && !before.isSuccess()) {
            finalResult.ofSuccess(false).ofStatus(ResultStatusEnum.ERROR.getCode()).ofMessage(before.getMessage());
            afterHandleDataBatch(ResultStatusEnum.ERROR.getCode());
            return finalResult;
        }
        try {
            List<Future<DataBatch<T>>> queried = new ArrayList<>();
            for (Callable<DataBatch<T>> query : batchQueries()) {
                queried.add(preparePool.submit(query));
            }
            List<Future<BatchResult<T>>> handled = new ArrayList<>(queried.size());
            for (Future<DataBatch<T>> batch : queried) {
                DataBatch<T> dataBatch = batch.get();
                handled.add(handlePool.submit(() -> handleData(dataBatch)));
            }
            for (Future<BatchResult<T>> result : handled) {
                finalResult.merge(result.get());
            }
        } catch (ExecutionException e) {
            LOGGER.error("multi-thread task failed", e.getCause());
            appendLog(String.valueOf(e.getCause().getMessage()));
            finalResult.ofSuccess(false).ofStatus(ResultStatusEnum.ERROR.getCode()).ofMessage(e.getCause().getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            finalResult.ofSuccess(false).ofStatus(ResultStatusEnum.ERROR.getCode()).ofMessage(e.getMessage());
        }
        afterHandleDataBatch(finalResult.isSuccess() ? 0 : ResultStatusEnum.ERROR.getCode());
        return finalResult;
    }
}
