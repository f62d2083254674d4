/*
 * Starts a download when the user accepts the confirmation dialog. It builds a DownloadRequest
 * from a clone of the shared default task and points it at the public Downloads folder. It adds
 * the page's cookies and user agent as headers and registers a DownloadCompleteHandler for the
 * result. While holding the executor's lock, it checks a status map keyed by URL. A URL already in
 * the map is only logged. A new URL gets a DownloadWorker, which is recorded in the map and then
 * handed to the executor.
 */
package app.download;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.util.HashMap;

import downloader.DefaultTaskHolder;
import downloader.DownloadEntry;
import downloader.DownloadRequest;
import downloader.DownloadTask;
import downloader.DownloadWorker;
import downloader.TaskExecutor;
import downloader.TaskRunnable;
import downloader.TaskStatusMap;

public class DownloadConfirmListener implements DialogInterface.OnClickListener {
    public final WebDownloadHandler handler;
    public final String url;
    /**
     * This is true when WebDownloadHandler URL-decoded the file name. In that case the decoded
     * name is passed on as a Content-Disposition attachment name.
     */
    public final boolean useAttachmentName;
    public final String fileName;
    public final String userAgent;

    public DownloadConfirmListener(WebDownloadHandler handler, String url, boolean useAttachmentName, String fileName, String userAgent) {
        this.handler = handler;
        this.url = url;
        this.useAttachmentName = useAttachmentName;
        this.fileName = fileName;
        this.userAgent = userAgent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        File downloadDir  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String cookies = CookieManager.getInstance().getCookie(url);

        DownloadEntry.getInstance(handler.activity);
        Context context = DownloadEntry.appContext;
        DownloadRequest request = new DownloadRequest();
        DefaultTaskHolder holder = DefaultTaskHolder.INSTANCE;
        DownloadTask initial;
        // The default task is created lazily under the holder's lock and then cloned. The fields
        // below are set on the clone, not on the shared defaultTask object.
        synchronized (holder) {
            if (holder.defaultTask == null) {
                holder.initDefaultTask();
            }
            initial = holder.defaultTask.clone();
        }
        request.task =initial;
        initial.context = context.getApplicationContext();
        request.task.url = url;
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        request.task.saveDir = downloadDir;
        // An empty fileName means no custom name, so the else branch below calls
        // setUseCustomName(false).
        request.task.fileName = "";
        File cacheDownloadDir = new File(request.task.context.getCacheDir(), "download");
        if (!cacheDownloadDir.exists()) {
            cacheDownloadDir.mkdirs();
        }
        // A target inside the app's cache download folder is not a custom save directory
        if (downloadDir.getAbsolutePath().startsWith(cacheDownloadDir.getAbsolutePath())) {
            request.task.customSaveDir = false;
        } else {
            if (!TextUtils.isEmpty(request.task.fileName)) {
                request.task.setUseCustomName(true);
            } else {
                request.task.setUseCustomName(false);
            }
            request.task.customSaveDir = true;
        }
        request.task.enableIndicator = true;
        if (useAttachmentName) {
            // Example: fileName report.pdf gives attachment;filename="report.pdf".
            request.task.contentDisposition = "attachment;filename=\""+fileName+"\"";
        }
        if (request.task.headers == null) {
            request.task.headers = new HashMap<String, String>();
        }
        // The cookies for the URL come from the WebView's CookieManager, so the download carries
        // the page's session. getCookie returns null when there are none, and null is then stored
        // as the header value.
        request.task.headers.put("Cookie", cookies);
        request.task.headers.put("User-Agent", userAgent);
        DownloadCompleteHandler downloadCompleteHandler = new DownloadCompleteHandler(handler, request);
        request.task.downloadListener = downloadCompleteHandler;
        request.task.downloadingListener = downloadCompleteHandler;
        request.task.statusListener = downloadCompleteHandler;
        DownloadEntry.getInstance(request.task.context);
        // These checks run after the fields are set. A null context or an empty URL throws before
        // any worker is created.
        if (request.task.context == null) {
            throw new NullPointerException("context can't be null .");
        }

        if (TextUtils.isEmpty(request.task.url)) {
            throw new NullPointerException("url can't be empty .");
        }
        TaskExecutor taskExecutor = TaskExecutor.Holder.INSTANCE;
        if (!TextUtils.isEmpty(request.task.url)) {
            synchronized (taskExecutor.lock) {
                TaskStatusMap statusMap = TaskStatusMap.Holder.INSTANCE;
                // The map is keyed by URL, so a second confirmation for a URL that is still
                // present is only logged and not queued again.
                if ((!TextUtils.isEmpty(request.task.url) && statusMap.tasks.get(request.task.url) != null)) {
                    Log.e(TaskExecutor.TAG, "task exists:" + request.task.url);
                } else {
                    DownloadWorker worker = new DownloadWorker();
                    worker.task = request.task;
                    worker.totalsLength = request.task.totalsLength;
                    worker.connectTimeout = request.task.connectTimeout;
                    worker.downloadTimeout = request.task.downloadTimeout;
                    worker.quickProgress = request.task.quickProgress;
                    // The indicator is on when it was requested or when a downloading listener is
                    // set; both are true here.
                    worker.enableIndicator = request.task.enableIndicator || request.task.downloadingListener != null;
                    if (request.task.url != null) {
                        // The worker is recorded before execution starts and while the lock is
                        // still held, so a click for the same URL on another thread will find it.
                        statusMap.tasks.put(request.task.url, worker);
                    }
                    // PendingTask is an inner class of TaskExecutor, which is why it is created
                    // with the taskExecutor.new form.
                    TaskExecutor.PendingTask pending = taskExecutor.new PendingTask(request.task, worker);

                    taskExecutor.executor.execute(new TaskRunnable(taskExecutor, pending));
                }
            }
        }
    }
}
