/*
 * Robolectric tests of the download flow, started from WebActivity's download listener against a
 * local HTTP server. The server answers every path under /files/ with "bytes of <path>". It
 * returns 404 for gone.bin and sets a Content-Disposition name for named.bin. It also records the
 * last User-Agent. ask fires the listener and returns the confirmation dialog, and named reads the
 * proposed name from it. download confirms the dialog and waits for the completion toast.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;
import com.syrorex.webapp.Start;
import com.syrorex.webapp.activity.WebActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import downloader.TaskStatusMap;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private HttpServer server;
    private String base;
    private String userAgent;
    private WebActivity activity;
    private File downloads;

    @Before
    public void start() throws Exception {
        // Downloads under the external storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The downloads folder under the external storage root set on the line above, where the
        // tests look for saved files.
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // FileProvider keeps the roots it read; each test has its own storage folder
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/files/", exchange -> {
            // Kept so download can return it. The tests expect the agent given to the listener to
            // reach the request.
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            if (exchange.getRequestURI().getPath().endsWith("gone.bin")) {
                // A length of -1 sends no body. Since the status is 400 or more, the worker fails
                // before any file is created.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            if (exchange.getRequestURI().getPath().endsWith("named.bin")) {
                // The name in this header should win over the address's last segment.
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"server-name.txt\"");
            }
            byte[] body = ("bytes of " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/files/";
        // The activity is launched after the server is running, so any download it starts can
        // reach it.
        activity = Start.launch();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private AlertDialog ask(String url, String contentDisposition, String mimeType) {
        // The last argument is the content length, given as 0.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "TestAgent", contentDisposition, mimeType, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String named(AlertDialog dialog) {
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Takes the text between the first '(' and the last ')'. For a message ending
        // "(report.pdf)" this gives "report.pdf".
        return message.substring(message.indexOf('(') + 1, message.lastIndexOf(')'));
    }

    private String download(String url, String contentDisposition) throws Exception {
        ShadowToast.reset();
        // The toast history is reset first, so a toast from an earlier download in the same test
        // can't satisfy the wait.
        ask(url, contentDisposition, "application/octet-stream").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idleUntil(() -> "Download complete".equals(ShadowToast.getTextOfLatestToast()));
        // The worker removes its entry before posting the listener, so the map must be empty once
        // the completion toast shows.
        assertTrue(TaskStatusMap.Holder.INSTANCE.tasks.isEmpty());
        return userAgent;
    }

    @Test
    public void confirmedDownloadSavesTheServersBytesAndOpensTheFile() throws Exception {
        assertEquals("report.pdf", named(ask(base + "report.pdf", null, "application/pdf")));
        assertEquals("TestAgent", download(base + "report.pdf", null));
        assertEquals("bytes of /files/report.pdf", Files.readString(new File(downloads, "report.pdf").toPath()));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The saved file is opened through the app's FileProvider authority under its "downloads"
        // root.
        assertEquals("content://com.syrorex.webapp.fileprovider/downloads/report.pdf", view.getDataString());
    }

    @Test
    public void cancelledDownloadSaysSoAndSavesNothing() {
        ask(base + "report.pdf", null, "application/pdf").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main-thread work posted by the cancel, which shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download cancelled: report.pdf", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(downloads, "report.pdf").exists());
    }

    @Test
    public void failedDownloadSaysSoAndOpensNothing() throws Exception {
        ask(base + "gone.bin", null, null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for any toast, then checks that it is the failure text.
        Start.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        // A failed download must not start a viewer activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void contentDispositionNameWinsOverTheAddress() throws Exception {
        download(base + "named.bin", null);
        assertEquals("bytes of /files/named.bin", Files.readString(new File(downloads, "server-name.txt").toPath()));
        // The caller's header has an escaped space, and the saved name has it decoded.
        download(base + "plain.bin", "attachment; filename=\"my%20file.txt\"");
        assertEquals("bytes of /files/plain.bin", Files.readString(new File(downloads, "my file.txt").toPath()));
    }

    @Test
    public void dialogNamesTheFileFromTheHeaderElseTheAddressAndType() {
        // The directory part of the header's name is dropped.
        assertEquals("given.txt", named(ask(base + "x.bin", "attachment; filename=\"dir/given.txt\"", null)));
        // The query is ignored and the extension comes from the MIME type, so "page" with
        // text/html becomes "page.html".
        assertEquals("page.html", named(ask(base + "page?id=1", null, "text/html")));
        assertEquals("notes.txt", named(ask(base + "notes", null, "text/plain")));
        // With no name in the address and no MIME type, the dialog proposes "downloadfile.bin".
        assertEquals("downloadfile.bin", named(ask(base, null, null)));
    }

    @Test
    public void blobDataIsSavedDecoded() throws Exception {
        WebDownloadHandler handler = (WebDownloadHandler) shadowOf(activity.webView).getJavascriptInterface("Android");
        // The handler is fetched as the page's "Android" object, so this is the same path page
        // script would take.
        handler.getBase64FromBlobData("data:application/octet-stream;base64,AAECAw==");
        // Blob downloads are saved under names starting with "blob_", and exactly one such file
        // must appear.
        File[] saved = downloads.listFiles((dir, name) -> name.startsWith("blob_"));
        assertEquals(1, saved.length);
        // The file must hold the payload's decoded bytes, not the base64 text.
        assertArrayEquals(new byte[]{0, 1, 2, 3}, Files.readAllBytes(saved[0].toPath()));
    }
}
