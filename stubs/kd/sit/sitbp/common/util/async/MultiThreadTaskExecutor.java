// Stand-in for the SIT base's MultiThreadTaskExecutor: runs a multi-thread task on the given pools, in the caller's thread or in the background.
package kd.sit.sitbp.common.util.async;

import java.util.concurrent.ExecutorService;

import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.AbstractMultiThreadTask;

public class MultiThreadTaskExecutor {

    public static <T> BatchResult<T> execute(AbstractMultiThreadTask<T> task, boolean async, ExecutorService preparePool,
                                             ExecutorService handlePool) {
        if (async) {
            SITThreadPoolFactory.getCommonAsyncThreadpool().execute(() -> task.run(preparePool, handlePool));
            return new BatchResult<>(true, null);
        }
        return task.run(preparePool, handlePool);
    }
}
