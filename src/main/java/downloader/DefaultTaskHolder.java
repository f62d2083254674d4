/*
 * Single-instance holder of a template download task. defaultTask stays null until initDefaultTask
 * is called.
 */
package downloader;

public enum DefaultTaskHolder {
    INSTANCE;

    public DownloadTask defaultTask;

    public void initDefaultTask() {
        // Each call replaces the template with a new task: connect timeout 10000 and download
        // timeout 60000.
        defaultTask = new DownloadTask();
        defaultTask.connectTimeout = 10000;
        defaultTask.downloadTimeout = 60000;
    }
}
