/*
 * Process-wide settings kept as static fields. AppController fills them at start, and WebActivity
 * reads them when building its toolbar, menu and font size. Values are held in memory only.
 */
package config;

public class AppSettings {
    public static boolean firstRun;
    public static String packageName;
    public static String uuid;
    public static boolean pushEnabled = true;

    // The page that the app opens instead of the home page, after doAppLoad
    public static String appUrl;

    // Build codes from the app server (PreviewBuildCodeTask)
    public static boolean previewMode;
    public static String appPrototype;
    public static boolean isWebViewMode = true;
    public static boolean hideToolbar;
    public static boolean toolbarAutoHide;
    public static String menuBackgroundColor = "";
    public static String toolbarBackgroundColor = "";
    public static String menuTextColor = "";
    public static boolean useSystemFontSize = true;
    public static boolean useTopMoveButton;
    public static boolean useBasicMode;
    public static boolean askOnExit;

    /**
     * Appends path to the api_url string resource. This needs AppController.instance, so it only
     * works after the application's onCreate has run.
     */
    public static String getApiUrl(String path) {
        return AppController.instance.getString(com.syrorex.webapp.R.string.api_url) + path;
    }
}
