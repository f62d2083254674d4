/*
 * Wraps one DownloadTask and has no behaviour of its own.
 */
package downloader;

public class DownloadRequest {
    public DownloadTask task;
}
