/*
 * The full description of one download: address, save folder, name rules, headers, listeners,
 * timeouts and notification settings. Copies made with clone share every field, so the headers map
 * and the listeners are shared, but each copy gets its own notification id.
 */
package downloader;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTask extends DownloadInfo implements Cloneable {
    /**
     * The counter starts at 1000 and is incremented before use, so the first clone gets 1001 and
     * no two clones share an id.
     */
    private static final AtomicInteger NOTIFICATION_IDS = new AtomicInteger(1000);

    public Context context;
    public boolean customSaveDir;
    public boolean useCustomName;
    public boolean enableIndicator;
    public String contentDisposition;
    public Map<String, String> headers;
    public DownloadCallback downloadListener;
    public DownloadCallback downloadingListener;
    public DownloadCallback statusListener;
    public int connectTimeout;
    public int downloadTimeout;
    public boolean quickProgress;
    public int notificationId;

    public void setUseCustomName(boolean useCustomName) {
        this.useCustomName = useCustomName;
    }

    @Override
    public DownloadTask clone() {
        try {
            // Object.clone makes a field-by-field shallow copy. The class is Cloneable, so the
            // catch cannot run.
            DownloadTask task = (DownloadTask) super.clone();
            task.notificationId = NOTIFICATION_IDS.incrementAndGet();
            return task;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
