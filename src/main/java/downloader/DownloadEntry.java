/*
 * Single instance shared by all callers. Each getInstance call replaces the static appContext with
 * the given context's application context.
 */
package downloader;

import android.content.Context;

public class DownloadEntry {
    private static final DownloadEntry INSTANCE = new DownloadEntry();
    public static Context appContext;

    public static DownloadEntry getInstance(Context context) {
        appContext = context.getApplicationContext();
        return INSTANCE;
    }
}
