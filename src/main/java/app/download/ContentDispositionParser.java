/*
 * Holds one compiled, case-insensitive pattern that extracts a file name from an attachment header
 * value; DownloadWorker.fileName uses it.
 */
package app.download;

import java.util.regex.Pattern;

public class ContentDispositionParser {
    // attachment; filename="name": group 2 is the file name, group 1 its optional quote
    public static final Pattern CONTENT_DISPOSITION_PATTERN =
            Pattern.compile("attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE);
}
