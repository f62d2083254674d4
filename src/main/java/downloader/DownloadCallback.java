/*
 * Called once a download ends, with the error or null, the saved file's Uri, the address and the
 * task's info.
 */
package downloader;

import android.net.Uri;

public abstract class DownloadCallback {
    public abstract boolean onDownloadFinished(Throwable e, Uri path, String url, DownloadInfo info);
}
