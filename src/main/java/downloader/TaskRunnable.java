/*
 * Runs the pending worker's download on whichever thread calls run, usually a pool thread.
 */
package downloader;

public class TaskRunnable implements Runnable {
    public final TaskExecutor.PendingTask pending;

    public TaskRunnable(TaskExecutor executor, TaskExecutor.PendingTask pending) {
        this.pending = pending;
    }

    @Override
    public void run() {
        pending.worker.run();
    }
}
