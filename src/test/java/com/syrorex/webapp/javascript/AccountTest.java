package com.syrorex.webapp.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.syrorex.webapp.Start;
import com.syrorex.webapp.activity.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import billing.Store;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private WebActivity activity;
    private SwingJavaScriptModule bridge;
    private ShadowWebView web;

    @Before
    public void launch() throws Exception {
        activity = Start.launch();
        web = shadowOf(activity.webView);
        bridge = (SwingJavaScriptModule) web.getJavascriptInterface(WebActivity.JAVASCRIPT_NAME);
    }

    private String callback() {
        shadowOf(Looper.getMainLooper()).idle();
        return web.getLastEvaluatedJavascript();
    }

    @Test
    public void loginKeepsTheMemberAndLogoutForgetsIt() {
        bridge.doLogin("member-1", "{\"name\":\"Kim\"}");
        SharedPreferences login = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
        assertEquals("member-1", login.getString("member_id", null));
        assertEquals("YOUR_APP_ID", login.getString("app_id", null));
        bridge.doLogout();
        assertTrue(login.getAll().isEmpty());
    }

    @Test
    public void purchasesAnswerUnpaidUnlessTheStoreHoldsThem() {
        bridge.buy("coins");
        assertEquals("swingWebViewPlugin.callBackInterfaceByApp('buy','{\"productId\":\"coins\",\"paid\":false}')", callback());
        Store.markPaid("premium");
        bridge.subscribe("premium");
        assertEquals("swingWebViewPlugin.callBackInterfaceByApp('subscribe','{\"productId\":\"premium\",\"paid\":true}')", callback());
        bridge.restorePurchases("coins");
        assertEquals("swingWebViewPlugin.callBackInterfaceByApp('restorePurchases','{\"productId\":\"coins\",\"paid\":false}')", callback());
    }

    @Test
    public void deviceTokenIsTheSamePushIdEachTime() {
        bridge.getDeviceToken();
        String first = callback();
        assertTrue(first, first.matches("swingWebViewPlugin.callBackInterfaceByApp\\('getDeviceToken','\\{\"token\":\"[0-9a-f-]{36}\"}'\\)"));
        activity.webView.evaluateJavascript("other", null);
        assertNotEquals(first, web.getLastEvaluatedJavascript());
        bridge.getDeviceToken();
        assertEquals(first, callback());
    }
}
