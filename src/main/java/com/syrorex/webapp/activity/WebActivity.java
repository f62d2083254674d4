/*
 * The app's single screen. It hosts a WebView, exposes two script bridges to it, and wires toolbar
 * buttons and a menu dialog to navigation, sharing, bookmarks, notifications and settings. Pages
 * that call window.open get extra WebViews stacked over the main one in container, and back
 * presses close those before anything else. The static AppSettings fields decide the toolbar, menu
 * and font look. onCreate registers the activity with AppController, finds the views, adds the
 * bridges and only then loads the first page.
 */
package com.syrorex.webapp.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.syrorex.webapp.R;
import com.syrorex.webapp.javascript.SwingJavaScriptModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.download.WebDownloadHandler;
import base.BaseWebActivity;
import config.AppController;
import config.AppSettings;

public class WebActivity extends BaseWebActivity {
    // The name under which the page reaches SwingJavaScriptModule
    public static final String JAVASCRIPT_NAME = "SwingApp";
    /**
     * The order here must match the actions array in showMenu, since a tap at index which runs
     * actions[which]. For example, "Share" at index 4 runs doShare.
     */
    private static final String[] MENU = {"Back", "Forward", "Home", "Refresh", "Share", "Bookmark", "Bookmarks",
            "Notifications", "Settings"};

    public WebView webView;
    public SwingJavaScriptModule jsModule;
    /**
     * Popup windows in opening order, so the last entry is the topmost view in container.
     */
    public final List<WebView> subWebViews = new ArrayList<>();
    private FrameLayout container;
    private View toolbar, backButton, forwardButton, topButton;

    /**
     * One client is shared by the main view and every popup through setUp, so a page inside a
     * popup can open further popups the same way.
     */
    private final WebChromeClient chromeClient = new WebChromeClient() {
        // window.open: a sub WebView over the main one
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Each popup gets the same settings as the main view and a plain WebViewClient, so
            // links load inside the popup. Because it is added after the main view, it is drawn
            // above it.
            WebView subWebView = new WebView(WebActivity.this);
            setUp(subWebView);
            subWebView.setWebViewClient(new WebViewClient());
            container.addView(subWebView);
            subWebViews.add(subWebView);
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(subWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            closeSubWebView(window);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Both fields point at this activity, so other code can reach the screen through the
        // application object.
        AppController.instance.webActivity = this;
        AppController.instance.mainActivity = this;
        container = findViewById(R.id.web_container);
        toolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.button_back);
        forwardButton = findViewById(R.id.button_forward);
        topButton = findViewById(R.id.button_top);
        webView = findViewById(R.id.web_view);
        setUp(webView);
        jsModule = new SwingJavaScriptModule(this, webView);
        // Bridges are added before goHome loads the first page, because an added interface only
        // appears in pages loaded after the call.
        webView.addJavascriptInterface(jsModule, JAVASCRIPT_NAME);
        WebDownloadHandler downloadHandler = new WebDownloadHandler(this, webView);
        webView.setDownloadListener(downloadHandler);
        // The same handler receives native downloads as the listener and is reachable from page
        // script as window.Android.
        webView.addJavascriptInterface(downloadHandler, "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Back and forward can only be judged once a navigation has finished, so the
                // buttons are refreshed here.
                RebuildToolbar();
            }
        });
        webView.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            // Scrolling down hides the toolbar and scrolling up shows it. This only happens when
            // auto-hide is on and hideToolbar is off, so it never reveals a toolbar the settings
            // turned off.
            if (AppSettings.toolbarAutoHide && !AppSettings.hideToolbar) {
                toolbar.setVisibility(y > oldY ? View.GONE : View.VISIBLE);
            }
        });
        backButton.setOnClickListener(view -> goBack());
        forwardButton.setOnClickListener(view -> goForward());
        findViewById(R.id.button_home).setOnClickListener(view -> goHome());
        findViewById(R.id.button_refresh).setOnClickListener(view -> webView.reload());
        findViewById(R.id.button_menu).setOnClickListener(view -> showMenu());
        topButton.setOnClickListener(view -> webView.scrollTo(0, 0));
        // The views must already be found here, since updateAppForUi and RebuildToolbar
        // dereference toolbar, topButton and webView. Before the first load, both navigation
        // buttons end up disabled.
        updateAppForUi();
        RebuildToolbar();
        goHome();
    }

    private void setUp(WebView view) {
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        // Multiple-window support together with automatic window opening is what makes window.open
        // reach onCreateWindow.
        view.getSettings().setSupportMultipleWindows(true);
        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        view.setWebChromeClient(chromeClient);
    }

    public void goHome() {
        // A non-null appUrl replaces the home_page string resource as the start address.
        webView.loadUrl(AppSettings.appUrl != null ? AppSettings.appUrl : getString(R.string.home_page));
    }

    public void goBack() {
        webView.goBack();
    }

    public void goForward() {
        webView.goForward();
    }

    public void doShare() {
        // WebView must be read on the UI thread, so getUrl runs inside runOnUiThread. This lets
        // callers on other threads use doShare.
        runOnUiThread(() -> doShareWithUrl(webView.getUrl()));
    }

    public void doShareWithUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(intent, null));
    }

    public void RebuildToolbar() {
        backButton.setEnabled(webView.canGoBack());
        forwardButton.setEnabled(webView.canGoForward());
    }

    public void updateAppForUi() {
        // An empty color string leaves the toolbar's layout color unchanged.
        toolbar.setVisibility(AppSettings.hideToolbar ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(AppSettings.toolbarBackgroundColor)) {
            toolbar.setBackgroundColor(Color.parseColor(AppSettings.toolbarBackgroundColor));
        }
        topButton.setVisibility(AppSettings.useTopMoveButton ? View.VISIBLE : View.GONE);
        // With system font size off, text zoom is pinned at 100 percent, ignoring the device font
        // scale. When it is on, the zoom is left as the WebView set it.
        if (!AppSettings.useSystemFontSize) {
            webView.getSettings().setTextZoom(100);
        }
    }

    public void showMenu() {
        runOnUiThread(() -> {
            // Each action's index matches the label at the same index in MENU.
            Runnable[] actions = {this::goBack, this::goForward, this::goHome, webView::reload, this::doShare,
                    this::doBookmark, this::goToBookmarkList, this::goToNotificationList, this::goToSetting};
            ArrayAdapter<String> items = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, MENU) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Every row is recolored when it is built, so a recycled row also gets the
                    // configured text color.
                    TextView item = (TextView) super.getView(position, convertView, parent);
                    if (!TextUtils.isEmpty(AppSettings.menuTextColor)) {
                        item.setTextColor(Color.parseColor(AppSettings.menuTextColor));
                    }
                    return item;
                }
            };
            AlertDialog menu = new AlertDialog.Builder(this).setAdapter(items, (dialog, which) -> actions[which].run()).show();
            if (!TextUtils.isEmpty(AppSettings.menuBackgroundColor)) {
                // The dialog's window exists once show() returns, which is why the background is
                // set afterwards.
                menu.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(AppSettings.menuBackgroundColor)));
            }
        });
    }

    // Closes the given sub WebView, or the topmost one when given null
    public void closeSubWebView(WebView view) {
        // With null and no popups open, view stays null. remove then returns false, so nothing is
        // removed or destroyed.
        if (view == null && !subWebViews.isEmpty()) {
            view = subWebViews.get(subWebViews.size() - 1);
        }
        // A view not in the list, such as one already closed, is skipped. The view is destroyed
        // only after it has left the container.
        if (subWebViews.remove(view)) {
            container.removeView(view);
            view.destroy();
        }
    }

    public void finishActivity() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the topmost popup, then steps back in the main view's history, then
        // asks before exiting if askOnExit is set, and otherwise falls back to the default back
        // behaviour.
        if (!subWebViews.isEmpty()) {
            closeSubWebView(null);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else if (AppSettings.askOnExit) {
            new AlertDialog.Builder(this).setMessage("Exit the app?")
                    .setPositiveButton(R.string.yes, (dialog, which) -> finish())
                    .setNegativeButton(R.string.no, null).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for request code 9004 are passed on to the bridge's permission callback.
        if (requestCode == 9004) {
            SwingJavaScriptModule.invokeRequestPermissionCallback(jsModule);
        }
    }

    // Bookmarks are kept by address, so the same address is kept once
    public void doBookmark() {
        String url = webView.getUrl();
        // A page with no title is stored with its address as the label.
        String title = webView.getTitle() != null ? webView.getTitle() : url;
        // The address is the key and the title the value, so bookmarking the same address again
        // only replaces its title.
        getSharedPreferences("bookmarks", MODE_PRIVATE).edit().putString(url, title).apply();
        Toast.makeText(this, "Bookmarked: " + title, Toast.LENGTH_SHORT).show();
    }

    public void goToBookmarkList() {
        runOnUiThread(() -> {
            Map<String, ?> bookmarks = getSharedPreferences("bookmarks", MODE_PRIVATE).getAll();
            // The keys come in whatever order the preferences map gives. urls and labels share one
            // index, so a tap at which loads urls[which].
            String[] urls = bookmarks.keySet().toArray(new String[0]);
            String[] labels = new String[urls.length];
            for (int i = 0; i < urls.length; i++) {
                labels[i] = bookmarks.get(urls[i]) + "\n" + urls[i];
            }
            showList("Bookmarks", labels, "No bookmarks", (dialog, which) -> webView.loadUrl(urls[which]));
        });
    }

    public void goToNotificationList() {
        runOnUiThread(() -> {
            // Only the notifications this app currently shows are listed. Each label is the title
            // and text on two lines.
            StatusBarNotification[] posted = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).getActiveNotifications();
            String[] labels = new String[posted.length];
            for (int i = 0; i < posted.length; i++) {
                Bundle extras = posted[i].getNotification().extras;
                labels[i] = extras.getCharSequence(Notification.EXTRA_TITLE) + "\n" + extras.getCharSequence(Notification.EXTRA_TEXT);
            }
            // A null listener makes the rows display-only.
            showList("Notifications", labels, "No notifications", null);
        });
    }

    // The app's settings: the push switch, which goes through the bridge's activePush / inactivePush
    public void goToSetting() {
        runOnUiThread(() -> {
            Switch push = new Switch(this);
            push.setText("Push notifications");
            push.setPadding(48, 48, 48, 48);
            // The switch starts from AppSettings.pushEnabled, and each change goes to the bridge
            // instead of changing the setting here.
            push.setChecked(AppSettings.pushEnabled);
            push.setOnCheckedChangeListener((button, on) -> {
                if (on) {
                    jsModule.activePush();
                } else {
                    jsModule.inactivePush();
                }
            });
            new AlertDialog.Builder(this).setTitle("Settings").setView(push).setPositiveButton(android.R.string.ok, null).show();
        });
    }

    private void showList(String title, String[] items, String empty, DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title);
        // An empty array shows the empty text as a message rather than an empty list. Either way
        // the dialog has one OK button that only closes it.
        if (items.length == 0) {
            builder.setMessage(empty);
        } else {
            builder.setItems(items, onClick);
        }
        builder.setPositiveButton(android.R.string.ok, null).show();
    }
}
