// Stand-in for the Cosmic platform's ThreadPools: runs a named job once on a background thread.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {

    private static final ExecutorService ONCE = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "threadpools-once");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService newExecutorService(String name, int size) {
        return Executors.newFixedThreadPool(size, runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public static void executeOnce(String name, Runnable runnable) {
        ONCE.execute(runnable);
    }
}
