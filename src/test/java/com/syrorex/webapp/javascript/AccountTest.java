/*
 * Checks the bridge calls around the user's account. Login data is kept in the "login" shared
 * preferences, purchase answers depend on what Store holds, and the device token reply must not
 * change between calls.
 */
package com.syrorex.webapp.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrorex.webapp.LaunchedApp;

import org.junit.Test;

import billing.Store;

public class AccountTest extends LaunchedApp {
    @Test
    public void loginKeepsTheMemberAndLogoutForgetsIt() {
        bridge.doLogin("member-1", "{\"name\":\"Kim\"}");
        SharedPreferences login = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
        assertEquals("member-1", login.getString("member_id", null));
        // Login stores the app id alongside the member id, and logout empties the whole
        // preferences file.
        assertEquals("YOUR_APP_ID", login.getString("app_id", null));
        bridge.doLogout();
        assertTrue(login.getAll().isEmpty());
    }

    @Test
    public void purchasesAnswerUnpaidUnlessTheStoreHoldsThem() {
        bridge.buy("coins");
        assertEquals("swingWebViewPlugin.callBackInterfaceByApp('buy','{\"productId\":\"coins\",\"paid\":false}')", callback());
        // Only products marked paid in Store answer paid true. "coins" answers false to both buy
        // and restorePurchases.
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
        // The token is 36 characters of hex digits and hyphens, the text form of a UUID.
        assertTrue(first, first.matches("swingWebViewPlugin.callBackInterfaceByApp\\('getDeviceToken','\\{\"token\":\"[0-9a-f-]{36}\"}'\\)"));
        // Another script is evaluated in between so the second callback() must be a new reply, not
        // the first one left over.
        activity.webView.evaluateJavascript("other", null);
        assertNotEquals(first, web.getLastEvaluatedJavascript());
        bridge.getDeviceToken();
        assertEquals(first, callback());
    }
}
