/*
 * Runs one download on a pool thread. It opens task.url with this worker's timeouts and the task's
 * headers, and treats any status of 400 or more as failure. It picks a file name and streams the
 * body into task.saveDir, optionally updating a progress notification. At the end it records the
 * saved name and length on the task, drops the address from TaskStatusMap, and hands the result to
 * downloadListener on the main thread. The fields below must be set before run.
 */
package downloader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.download.ContentDispositionParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;

// Downloads one task's address into its save folder, off the UI thread
public class DownloadWorker implements Runnable {
    private static final String CHANNEL_ID = "downloads";

    public DownloadTask task;
    /**
     * A positive value here is the expected size and overrides the response's Content-Length.
     */
    public long totalsLength;
    public int connectTimeout;
    public int downloadTimeout;
    public boolean quickProgress;
    public boolean enableIndicator;

    @Override
    public void run() {
        Throwable error = null;
        // A disposition given with the task takes precedence; the response header is read only
        // when this is null.
        String disposition = task.contentDisposition;
        File file = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(downloadTimeout);
            if (task.headers != null) {
                for (Map.Entry<String, String> header : task.headers.entrySet()) {
                    // Headers with a null value are left out instead of being sent.
                    if (header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            // Any failure status is turned into an IOException before a file is created, so no
            // file is written for it.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + task.url);
            }
            if (disposition == null) {
                disposition = connection.getHeaderField("Content-Disposition");
            }
            file = new File(task.saveDir, fileName(disposition));
            // getContentLengthLong gives -1 when the server sends no length, which makes the
            // progress indeterminate.
            long total = totalsLength > 0 ? totalsLength : connection.getContentLengthLong();
            // On API 26 and later a notification needs its channel, so the channel is created
            // before the first progress update.
            if (enableIndicator && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager().createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // The product is computed as a long, so large files don't overflow. Example:
                    // total 20000 and one 8192-byte read give 8192*100/20000 = 40.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Without quickProgress the notification is only redrawn when the whole
                    // percent changes. lastPercent starts at -1, so the first chunk always shows.
                    if (enableIndicator && (quickProgress || percent != lastPercent)) {
                        showProgress(file.getName(), percent, total <= 0);
                        lastPercent = percent;
                    }
                }
                // Set only after the whole body has been copied, so a failed download leaves the
                // task's length untouched.
                task.totalsLength = done;
            }
        } catch (IOException e) {
            error = e;
        }
        // When the failure came before a file was created, the name is computed from the
        // disposition alone. That file may not exist.
        final File saved = file != null ? file : new File(task.saveDir, fileName(disposition));
        final Throwable failure = error;
        task.fileName = saved.getName();
        // The entry is removed before the listener is posted, so the listener never sees this
        // download as running.
        TaskStatusMap.Holder.INSTANCE.tasks.remove(task.url);
        // The listener always runs on the main thread, with failure null on success.
        new Handler(Looper.getMainLooper()).post(() ->
                task.downloadListener.onDownloadFinished(failure, Uri.fromFile(saved), task.url, task));
    }

    // A custom name first, then the Content-Disposition name, else the address's last path segment
    String fileName(String disposition) {
        // A custom name wins only when one is set and non-empty. Because run stores the final name
        // in task.fileName, a later call with useCustomName on returns it.
        if (task.useCustomName && !TextUtils.isEmpty(task.fileName)) {
            return task.fileName;
        }
        if (disposition != null) {
            Matcher matcher = ContentDispositionParser.CONTENT_DISPOSITION_PATTERN.matcher(disposition);
            if (matcher.find()) {
                // Only the last path part of the header's name is kept, so "dir/given.txt" becomes
                // "given.txt".
                return new File(matcher.group(2)).getName();
            }
        }
        // The query is not part of the path, so ".../page?id=1" gives "page". An address with no
        // usable segment falls back to "download".
        String segment = Uri.parse(task.url).getLastPathSegment();
        return TextUtils.isEmpty(segment) ? "download" : segment;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) task.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void showProgress(String name, int percent, boolean indeterminate) {
        // Every update reuses the task's notification id, so it replaces the previous progress
        // instead of adding a new one.
        notificationManager().notify(task.notificationId, new NotificationCompat.Builder(task.context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(name)
                .setProgress(100, percent, indeterminate)
                .setOngoing(true)
                .build());
    }
}
