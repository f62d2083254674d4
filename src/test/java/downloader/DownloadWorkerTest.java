/*
 * Checks how DownloadWorker names a saved file. It tries a custom name when one is set, then the
 * filename in the Content-Disposition header, then the last segment of the URL path, and otherwise
 * uses "download". fileName() builds a worker holding only the task fields that choice reads.
 */
package downloader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadWorkerTest {
    private String fileName(String url, String disposition, String customName) {
        DownloadWorker worker = new DownloadWorker();
        worker.task = new DownloadTask();
        worker.task.url = url;
        worker.task.fileName = customName;
        worker.task.setUseCustomName(customName != null);
        return worker.fileName(disposition);
    }

    @Test
    public void fileIsNamedByCustomNameThenDispositionThenAddress() {
        assertEquals("mine.txt", fileName("http://host/a.bin", "attachment; filename=\"cd.txt\"", "mine.txt"));
        // Directory parts of the disposition filename are dropped, so "../up/cd.txt" saves as
        // cd.txt. The URL's query is dropped too, and a path ending in a slash leaves no name, so
        // "download" is used.
        assertEquals("cd.txt", fileName("http://host/a.bin", "attachment;filename=\"../up/cd.txt\"", null));
        assertEquals("a.bin", fileName("http://host/a.bin?x=1", "inline", null));
        assertEquals("download", fileName("http://host/", null, null));
    }
}
