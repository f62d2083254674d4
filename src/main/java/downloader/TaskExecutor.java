/*
 * Shared download executor with a cached thread pool, reached through Holder.INSTANCE. The nested
 * holder class creates it on first use. PendingTask pairs a task with its worker.
 */
package downloader;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskExecutor {
    public static final String TAG = "Downloader";
    public final Object lock = new Object();
    public final Executor executor = Executors.newCachedThreadPool();

    public static class Holder {
        public static final TaskExecutor INSTANCE = new TaskExecutor();
    }

    /**
     * PendingTask is an inner class, so creating one needs an enclosing executor instance.
     */
    public class PendingTask {
        public final DownloadTask task;
        public final DownloadWorker worker;

        public PendingTask(DownloadTask task, DownloadWorker worker) {
            this.task = task;
            this.worker = worker;
        }
    }
}
