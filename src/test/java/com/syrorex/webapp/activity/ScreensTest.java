/*
 * Checks the dialogs that bridge calls open on the main screen: the bookmark list, the
 * notification list and the settings switch. listed() reads from the latest dialog's list, so it
 * must run after the call that opened it.
 */
package com.syrorex.webapp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.syrorex.webapp.LaunchedApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ScreensTest extends LaunchedApp {
    private String listed(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        return list.getAdapter().getItem(position).toString();
    }

    @Test
    public void bookmarksKeepEachPageOnceAndOpenTheChosenOne() {
        // b.example is bookmarked twice, yet the list must hold two entries, so a repeated URL is
        // kept once.
        for (String url : new String[]{"https://a.example/", "https://b.example/", "https://b.example/"}) {
            activity.webView.loadUrl(url);
            bridge.doBookmark();
            shadowOf(Looper.getMainLooper()).idle();
        }
        bridge.goToBookmarkList();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, list.getAdapter().getCount());
        // The list order is not fixed, so b's row is found by its text ending in its URL.
        int b = listed(0).endsWith("https://b.example/") ? 0 : 1;
        // Choosing a bookmark loads its URL in the main WebView.
        list.performItemClick(list.getChildAt(b), b, b);
        assertEquals("https://b.example/", web.getLastLoadedUrl());
    }

    @Test
    public void notificationListShowsThePostedNotifications() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification names channel "news", so that channel exists before notify is called.
        manager.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(7, new Notification.Builder(activity, "news").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Sale").setContentText("Today only").build());
        bridge.goToNotificationSetting("app");
        // A posted notification is listed as its title and text joined by a newline.
        assertEquals("Sale\nToday only", listed(0));
    }

    @Test
    public void settingsSwitchTurnsPushOffAndOn() {
        // With the system permission granted, the app's own switch is the only thing that can turn
        // push off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.goToSetting();
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        // The settings dialog's custom view holds the push switch as its first child.
        Switch push = (Switch) custom.getChildAt(0);
        push.setChecked(false);
        bridge.isNotificationEnabled();
        shadowOf(Looper.getMainLooper()).idle();
        // Switched off in the app, the answer is "off_on_app"; switched on, it is "1". The answer
        // is posted to the main thread, hence the idle before reading it.
        assertEquals("swingWebViewPlugin.callBackInterfaceByApp('isNotificationEnabled','{\"result\":\"off_on_app\"}')",
                web.getLastEvaluatedJavascript());
        push.setChecked(true);
        bridge.isNotificationEnabled();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("swingWebViewPlugin.callBackInterfaceByApp('isNotificationEnabled','{\"result\":\"1\"}')",
                web.getLastEvaluatedJavascript());
    }
}
