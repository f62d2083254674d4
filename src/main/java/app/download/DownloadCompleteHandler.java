/*
 * Gets the end of a download started from the confirmation dialog. It clears the task's
 * notification and reports failure or success with a toast. On success it tries to open the saved
 * file in a viewing app. The same instance is set as the task's download, downloading and status
 * listener, and it keeps the request so it can read the notification id.
 */
package app.download;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.syrorex.webview.R;

import java.io.File;

import downloader.DownloadCallback;
import downloader.DownloadInfo;
import downloader.DownloadRequest;

public class DownloadCompleteHandler extends DownloadCallback {
    public final DownloadRequest request;
    public final WebDownloadHandler handler;

    public DownloadCompleteHandler(WebDownloadHandler handler, DownloadRequest request) {
        this.handler = handler;
        this.request = request;
    }

    @Override
    public boolean onDownloadFinished(Throwable e, Uri path, String url, DownloadInfo info) {
        NotificationManager notificationManager = (NotificationManager) handler.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is cleared on both outcomes, so it never lasts longer than the task.
        notificationManager.cancel(request.task.notificationId);
        // On failure nothing is opened; the error is only logged and shown in a toast.
        if (e != null) {
            Log.e("ContentValues", " failed url:" + url, e);
            Toast.makeText(handler.activity, handler.activity.getResources().getString(R.string.download_failed_msg), Toast.LENGTH_SHORT).show();
            return false;
        }
        Log.i("ContentValues", " path:"+path+" url:"+url + " length:"+new File(path.getPath()).length());
        Toast.makeText(handler.activity, handler.activity.getResources().getString(R.string.download_complete_msg), Toast.LENGTH_SHORT).show();
        File file = new File(path.getPath());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri contentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentUri = FileProvider.getUriForFile(handler.activity,
                    handler.activity.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            contentUri = Uri.fromFile(file);
        }
        intent.setData(contentUri);
        // resolveActivity returns null when no app claims the intent.
        if (intent.resolveActivity(handler.activity.getPackageManager()) != null) {
            handler.activity.startActivity(intent);
        } else {
            // Try anyway; a missing viewer is only printed
            try{
                handler.activity.startActivity(intent);
            }
            catch (Exception ex){
                System.out.println(ex);
            }
        }
        // Both paths return false; what that means is decided by the downloader that calls this
        // method.
        return false;
    }
}
