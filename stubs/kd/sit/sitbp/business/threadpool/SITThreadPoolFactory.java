// Stand-in for the SIT base's SITThreadPoolFactory: named thread pools, real executors with daemon threads.
package kd.sit.sitbp.business.threadpool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SITThreadPoolFactory {

    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

    private static ExecutorService pool(String name) {
        return POOLS.computeIfAbsent(name, key -> Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, key);
            thread.setDaemon(true);
            return thread;
        }));
    }

    public static ExecutorService getImportPrepareThreadPool() {
        return pool("sit-import-prepare");
    }

    public static ExecutorService getImportHanddataThreadPool() {
        return pool("sit-import-handdata");
    }

    public static ExecutorService getTaxtaskPrepareThreadPool() {
        return pool("sit-taxtask-prepare");
    }

    public static ExecutorService getTaxtaskHanddataThreadPool() {
        return pool("sit-taxtask-handdata");
    }

    public static ExecutorService getExportPrepareThreadPool() {
        return pool("sit-export-prepare");
    }

    public static ExecutorService getExportHanddataThreadPool() {
        return pool("sit-export-handdata");
    }

    public static ExecutorService getCommonAsyncThreadpool() {
        return pool("sit-common-async");
    }
}
