/*
 * Plain data with no logic. DownloadTask extends it, and the worker fills fileName and
 * totalsLength when it finishes.
 */
package downloader;

import java.io.File;

// What a finished download hands back: its address, where it was saved and its size
public class DownloadInfo {
    public String url;
    public File saveDir;
    public String fileName;
    public long totalsLength;
}
