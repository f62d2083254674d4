/*
 * Drives the main screen through the bridge the page calls, then checks the WebView shadow,
 * dialogs, started intents and the reply scripts. Most bridge calls hand their work to the main
 * thread, so tests idle the main looper before reading a result. AppSettings fields are static and
 * outlive a test, so resetSettings puts back the ones these tests change.
 */
package com.syrorex.webapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import com.syrorex.webapp.LaunchedApp;
import com.syrorex.webapp.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import config.AppController;
import config.AppSettings;

public class MainScreenTest extends LaunchedApp {
    private static final String HOME = "https://www.example.com/";
    private static final String PAGE = "https://www.example.com/page";
    @After
    public void resetSettings() {
        // Without this reset, askOnExit set by the back-navigation test would make later tests'
        // screens ask before finishing, and the red menu colour would carry over.
        AppSettings.hideToolbar = AppSettings.toolbarAutoHide = AppSettings.askOnExit = false;
        AppSettings.menuTextColor = "";
    }

    @Test
    public void navigationMovesThroughTheHistoryOneStepAtATime() {
        assertEquals(HOME, web.getLastLoadedUrl());
        // The shadow's history ends at PAGE + "2". Two back() calls land on HOME and one forward()
        // on PAGE, so each call moves exactly one entry.
        for (String url : new String[]{HOME, PAGE, PAGE + "2"}) {
            web.pushEntryToHistory(url);
        }
        // Both steps are posted before the looper runs; they run in order when it idles.
        bridge.back();
        bridge.back();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME, activity.webView.getUrl());
        bridge.forward();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, activity.webView.getUrl());
        bridge.refresh();
        shadowOf(Looper.getMainLooper()).idle();
        // Refresh reloads once and leaves the URL where forward() put it.
        assertEquals(1, web.getReloadInvocations());
        assertEquals(PAGE, activity.webView.getUrl());
        bridge.goHome();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME, activity.webView.getUrl());
    }

    @Test
    public void shareOffersTheCurrentPage() {
        bridge.doShare();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(HOME, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuShowsTheScreensActionsInTheMenuColourAndRunsTheChosenOne() {
        AppSettings.menuTextColor = "#FF0000";
        bridge.showMenu();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The menu lists nine actions. Position 3 is Refresh, and clicking it must reload the
        // page, just as bridge.refresh() does.
        assertEquals(9, items.getAdapter().getCount());
        TextView refresh = (TextView) items.getAdapter().getView(3, null, items);
        assertEquals("Refresh", refresh.getText().toString());
        // "#FF0000" parses to opaque red, 0xFFFF0000, which shows the menu colour setting reaches
        // each item's text.
        assertEquals(0xFFFF0000, refresh.getCurrentTextColor());
        items.performItemClick(refresh, 3, 3);
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void toolbarFollowsTheBridgeTheHistoryAndTheScroll() {
        View toolbar = activity.findViewById(R.id.toolbar);
        // "N","N" hides the toolbar. After "Y","Y" it shows, and scrolling now moves it: down 500
        // pixels hides it, back up to 100 shows it again.
        bridge.updateAppForToolbar("N", "N");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, toolbar.getVisibility());
        bridge.updateAppForToolbar("Y", "Y");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        scroll(0, 500);
        assertEquals(View.GONE, toolbar.getVisibility());
        scroll(500, 100);
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // At launch there is no history, so back is disabled; it becomes enabled only after two
        // entries exist and a page load reaches the client.
        assertFalse(activity.findViewById(R.id.button_back).isEnabled());
        web.pushEntryToHistory(HOME);
        web.pushEntryToHistory(PAGE);
        // Makes the shadow run the WebViewClient's page-load callbacks when loadUrl is called;
        // without it, the loadUrl below would reach no client callback.
        web.performSuccessfulPageLoadClientCallbacks();
        activity.webView.loadUrl(PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.button_back).isEnabled());
    }

    private void scroll(int from, int to) {
        // Calls the protected onScrollChanged(l, t, oldl, oldt) by reflection with both horizontal
        // values at 0, so only the vertical position moves from 'from' to 'to'.
        ReflectionHelpers.callInstanceMethod(activity.webView, "onScrollChanged", ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, to), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, from));
    }

    private WebView openPopup() {
        // Does what WebView does when a page opens a window. It hands the chrome client a message
        // holding a WebViewTransport (isDialog false, user gesture true). The client must return
        // true and put its new WebView on the transport, which this helper returns.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(web.getWebChromeClient().onCreateWindow(activity.webView, false, true, message));
        return transport.getWebView();
    }

    @Test
    public void popupsOpenOverThePageAndCloseFromTheBridgeOrThePage() {
        WebView first = openPopup();
        WebView second = openPopup();
        // The newest popup is added to web_container, over the page.
        assertEquals(activity.findViewById(R.id.web_container), second.getParent());
        // doClosePopup removes only the latest popup, second. first is closed the way the page
        // closes it, through onCloseWindow. Both paths must also drop the popup from subWebViews.
        bridge.doClosePopup();
        assertEquals(null, second.getParent());
        shadowOf(first).getWebChromeClient().onCloseWindow(first);
        assertEquals(null, first.getParent());
        assertTrue(activity.subWebViews.isEmpty());
    }

    @Test
    public void navigateBackClosesAPopupThenGoesBackThenAsksBeforeLeaving() {
        openPopup();
        web.pushEntryToHistory(HOME);
        web.pushEntryToHistory(PAGE);
        // With a popup open, the first back press only closes it, so the URL stays at PAGE, the
        // last pushed entry.
        bridge.navigateBack();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.subWebViews.isEmpty());
        assertEquals(PAGE, activity.webView.getUrl());
        bridge.navigateBack();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME, activity.webView.getUrl());
        AppSettings.askOnExit = true;
        bridge.navigateBack();
        shadowOf(Looper.getMainLooper()).idle();
        // With history used up and askOnExit on, back shows a dialog instead of finishing; only
        // its positive button ends the screen.
        assertFalse(activity.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionRequestAnswersThePage() {
        bridge.checkPermission(Manifest.permission.CAMERA);
        // Camera was never granted, so the check answers 'denied'. That reply goes through
        // callbackStore, not callBackInterfaceByApp.
        assertEquals("swingWebViewPlugin.callbackStore['checkPermission']('denied')", callback());
        bridge.requestPermission(Manifest.permission.CAMERA);
        // 9004 is the request code the bridge uses. Robolectric records the request but delivers
        // no result, so the test grants the permission and calls onRequestPermissionsResult itself
        // with that code.
        assertEquals(9004, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(9004, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("swingWebViewPlugin.callbackStore['requestPermission']('granted')", callback());
    }

    @Test
    public void clipboardTakesTheText() {
        bridge.copyToClipboard("copied");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void speakOutSpeaksOnceTheEngineIsReadyAndAnswersTheInit() {
        bridge.speakOutViaTTS("hello");
        // The bridge creates its TextToSpeech on the first call. Text given before the engine
        // reports SUCCESS is held, not spoken. onInit then speaks it and answers the page; later
        // text is spoken directly, and the list keeps the order.
        ShadowTextToSpeech tts = shadowOf(bridge.tts);
        assertNull(tts.getLastSpokenText());
        tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        assertTrue(callback().startsWith("swingWebViewPlugin.callBackInterfaceByApp('speakOutViaTTS'"));
        bridge.speakOutViaTTS("again");
        assertEquals(List.of("hello", "again"), tts.getSpokenTextList());
    }

    @Test
    public void appVersionAnswersThePackage() {
        bridge.getAppVersion();
        String answer = callback();
        // The version comes from the package, and the uuid must match the one AppSettings holds.
        assertTrue(answer, answer.contains("\"app_version\":\"1.0\""));
        assertTrue(answer, answer.contains("\"uuid\":\"" + AppSettings.uuid + "\""));
    }

    @Test
    public void variablesAreKeptAndReadBack() throws Exception {
        // The value holds a single quote and double quotes. The reply must escape both to survive
        // inside the single-quoted script argument; answer() reads it back as the page would.
        bridge.setVariable("colour", "navy's \"blue\"");
        bridge.getVariable("colour");
        String script = callback();
        assertTrue(script.startsWith("swingWebViewPlugin.callBackInterfaceByApp('getVariable',"));
        assertEquals("navy's \"blue\"", answer(script).getString("value"));
    }

    @Test
    public void firstRunIsTrueOnTheFirstLaunchOnly() {
        bridge.isFirstRun();
        assertEquals("swingWebViewPlugin.callBackInterfaceByApp('isFirstRun','{\"result\":true}')", callback());
        // Running the application's onCreate again counts as a later launch, so the flag then
        // reads false.
        AppController.instance.onCreate();
        bridge.isFirstRun();
        assertEquals("swingWebViewPlugin.callBackInterfaceByApp('isFirstRun','{\"result\":false}')", callback());
    }

    @Test
    public void uiStyleFollowsNightMode() {
        bridge.getDeviceUiStyle();
        assertEquals("swingWebViewPlugin.callBackInterfaceByApp('getDeviceUiStyle','light')", callback());
        // Switching the configuration to night mode between calls shows the style is read at call
        // time, not cached.
        RuntimeEnvironment.setQualifiers("+night");
        bridge.getDeviceUiStyle();
        assertEquals("swingWebViewPlugin.callBackInterfaceByApp('getDeviceUiStyle','dark')", callback());
    }

    @Test
    public void externalOpenAndBrowserStartTheirViewers() {
        bridge.doExternalOpen("https://example.org/a");
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
        bridge.openBrowser("https://example.org/b");
        Intent tab = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // openBrowser targets one fixed browser package, while doExternalOpen sends a plain
        // ACTION_VIEW for any viewer.
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals("https://example.org/b", tab.getDataString());
    }

    @Test
    @SuppressWarnings("removal")
    public void exitFinishesTheScreenAndEndsTheProcess() {
        // System.exit would end the test JVM, so a temporary SecurityManager records the exit code
        // and throws instead. Its empty checkPermission lets everything else through. The previous
        // manager is restored in finally, and a status left at -1 means exit was never requested.
        SecurityManager previous = System.getSecurityManager();
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            bridge.doExitApp();
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
        assertEquals(0, status[0]);
    }
}
