/*
 * Handles WebView downloads. For a blob: URL, a script runs inside the page. The script reads the
 * blob as a base64 data URL and passes it back through getBase64FromBlobData, which writes the
 * file straight to Downloads. For any other URL, a file name is taken from Content-Disposition,
 * then from the URL path, then from a fixed default with an extension guessed from the MIME type.
 * A confirmation dialog then hands off to DownloadConfirmListener or DownloadCancelListener.
 */
package app.download;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.syrorex.webview.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;

public class WebDownloadHandler implements DownloadListener {
    /**
     * The activity supplies toasts, dialogs and resources, and the listeners read it through their
     * handler field.
     */
    public Activity activity;
    public WebView webView;

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength) {

        if (url.startsWith("blob:")) {
            Toast.makeText(activity.getApplicationContext(), "Downloading blob file to Downloads folder", Toast.LENGTH_SHORT).show();
            String script = "console.log('It is not a Blob URL');";

            if(url.startsWith("blob")) {
                // The blob URL is placed into the script as a string literal. The XHR runs in the
                // page, where the blob can be reached, and readAsDataURL produces
                // data:<type>;base64,<data>. The script sends that to the page-side object named
                // Android.
                script = "console.log('blob download'); var xhr = new XMLHttpRequest();"
                        + "xhr.open('GET', '" + url + "', true);"
                        + "xhr.setRequestHeader('Content-type','image/jpg');"
                        + "xhr.responseType = 'blob';"
                        + "xhr.onload = function(e) {"
                        + "    if (this.status == 200) {"
                        + "        var blobPdf = this.response;"
                        + "        var reader = new FileReader();"
                        + "        reader.readAsDataURL(blobPdf);"
                        + "        reader.onloadend = function() {"
                        + "            base64data = reader.result;"
                        + "            Android.getBase64FromBlobData(base64data);"
                        + "        }"
                        + "    }"
                        + "};"
                        + "xhr.send();";
            }
            // No result callback is needed, because the saved file is reported later by
            // getBase64FromBlobData.
            webView.evaluateJavascript(script, null);
        } else {
            Log.d("Download","***** onDownloadStart()");
            Log.d("Download","***** onDownloadStart() - url : " + url);
            Log.d("Download","***** onDownloadStart() - userAgent : " + userAgent);
            Log.d("Download","***** onDownloadStart() - contentDisposition : " + contentDisposition);
            Log.d("Download","***** onDownloadStart() - mimeType : " + mimetype);

            // Name from the Content-Disposition header, else from the last segment of the URL path
            String filename = null;
            if (contentDisposition != null) {
                try {
                    // Group 2 of the shared pattern is taken as the name. If the matcher throws
                    // IllegalStateException, the name stays null and the URL path is used instead.
                    Matcher matcher = ContentDispositionParser.CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
                    if (matcher.find()) {
                        filename = matcher.group(2);
                    }
                } catch (IllegalStateException e) {
                    filename = null;
                }
                if (filename != null) {
                    // Any directory part is removed, so a/b/c.txt gives c.txt. With no slash,
                    // lastIndexOf gives -1, the index is 0, and the name is kept.
                    int index = filename.lastIndexOf('/') + 1;
                    if (index > 0) {
                        filename = filename.substring(index);
                    }
                }
            }

            // Example: a path of /x/report.pdf?id=1 is decoded, loses ?id=1 and gives report.pdf.
            // A path ending in / gives no name and falls back to downloadfile.
            if (filename == null) {
                String decodedUrl = Uri.decode(url);
                if (decodedUrl != null) {
                    int queryIndex = decodedUrl.indexOf('?');
                    if (queryIndex > 0) {
                        decodedUrl = decodedUrl.substring(0, queryIndex);
                    }
                    if (!decodedUrl.endsWith("/")) {
                        int index = decodedUrl.lastIndexOf('/') + 1;
                        if (index > 0) {
                            filename = decodedUrl.substring(index);
                        }
                    }
                }

                if (filename == null) {
                    filename = "downloadfile";
                }

                if (filename.indexOf('.') < 0) {
                    String extension = null;
                    if (mimetype != null) {
                        extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
                        if (extension != null) {
                            extension = "." + extension;
                        }
                    }

                    if (extension == null) {
                        if (mimetype != null && mimetype.toLowerCase(Locale.ROOT).startsWith("text/")) {
                            if (mimetype.equalsIgnoreCase("text/html")) {
                                extension = ".html";
                            } else {
                                extension = ".txt";
                            }
                        } else {
                            extension = ".bin";
                        }
                    }

                    filename += extension;
                }
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle("File Download");


            // A name counts as encoded when URL-decoding changes it; for example, my%20file.pdf
            // becomes my file.pdf. Malformed escapes throw IllegalArgumentException, which leaves
            // isEncoded false and the name unchanged.
            boolean isEncoded = false;
            try {
                String decoded = URLDecoder.decode(filename, "UTF-8");
                isEncoded = !decoded.equals(filename);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("UTF-8 encoding is not supported", e);
            } catch (IllegalArgumentException iae) {
            }

            if (isEncoded) {
                try {
                    filename = URLDecoder.decode(filename, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            alertDialog.setMessage(activity.getResources().getString(R.string.download_confirm_msg) + " (" + filename + ")?");
            alertDialog.setPositiveButton(activity.getResources().getString(R.string.yes),
                    new DownloadConfirmListener(this, url, isEncoded, filename, userAgent));

            alertDialog.setNegativeButton(activity.getResources().getString(R.string.no),
                    new DownloadCancelListener(this, filename));

            alertDialog.show();
        }
    }

    // The page's blob download hands its data URL (data:<type>;base64,<data>) here; it is saved in Downloads
    @JavascriptInterface
    public void getBase64FromBlobData(String dataUrl) throws IOException {
        // The MIME type sits between the 5-character data: prefix and the first ';'. For example,
        // data:image/png;base64,... gives image/png and the extension png. An unknown type gives a
        // file with no extension.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(dataUrl.substring(5, dataUrl.indexOf(';')));
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloadDir.mkdirs();
        // Each file is named blob_ plus the current time in milliseconds, so saves only clash when
        // they happen in the same millisecond.
        File file = new File(downloadDir, "blob_" + System.currentTimeMillis() + (extension != null ? "." + extension : ""));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Everything after the first comma is the base64 payload, which is decoded and written
            // in full.
            out.write(Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT));
        }
        // JavaScript interface methods run on a WebView background thread, so the toast is posted
        // to the UI thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, activity.getResources().getString(R.string.download_complete_msg)
                + " " + file.getName(), Toast.LENGTH_SHORT).show());
    }

    public WebDownloadHandler(Activity _activity, WebView _webView) {
        activity = _activity;
        webView = _webView;
    }
}
