/*
 * Handles the negative button of the download confirmation dialog. It closes the dialog and shows
 * a short toast with the name of the file that was not downloaded.
 */
package app.download;

import android.content.DialogInterface;
import android.widget.Toast;

import com.syrorex.webview.R;

public class DownloadCancelListener implements DialogInterface.OnClickListener {
    public final WebDownloadHandler handler;
    /**
     * This is the display name worked out by WebDownloadHandler and is used only in the toast
     * text.
     */
    public final String fileName;

    public DownloadCancelListener(WebDownloadHandler handler, String fileName) {
        this.handler = handler;
        this.fileName = fileName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        Toast.makeText(handler.activity, handler.activity.getResources().getString(R.string.download_cancel_msg) + " " + fileName,
                Toast.LENGTH_SHORT).show();
    }
}
