/*
 * Each subclass test runs on a freshly launched app. Before every test, launch() starts the app
 * through Start and keeps three things: the main screen, its WebView shadow and the bridge object
 * the page reaches by name. A test calls a bridge method, then callback() to read the reply
 * script, then answer() when that reply carries JSON.
 */
package com.syrorex.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.javascript.SwingJavaScriptModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

// The app started as a user starts it, with the bridge that its page reaches
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp {
    protected WebActivity activity;
    protected SwingJavaScriptModule bridge;
    protected ShadowWebView web;

    @Before
    public void launch() throws Exception {
        activity = Start.launch();
        web = shadowOf(activity.webView);
        bridge = (SwingJavaScriptModule) web.getJavascriptInterface(WebActivity.JAVASCRIPT_NAME);
    }

    // The script that the app last ran in the page, once the main looper is idle
    protected String callback() {
        // Bridge methods post their reply scripts to the main thread. Without idling, the last
        // evaluated script would still be the previous one.
        shadowOf(Looper.getMainLooper()).idle();
        return web.getLastEvaluatedJavascript();
    }

    // What a callback script hands the page, read as the page reads its string argument
    protected static JSONObject answer(String script) throws JSONException {
        // Takes everything after the first comma and drops the closing bracket. For example,
        // callBackInterfaceByApp('isFirstRun','{"result":true}') leaves '{"result":true}'. Wrapped
        // in brackets, this parses as a one-string JSON array; org.json accepts single quotes and
        // undoes escapes, and getString(0) gives the JSON text. A first argument that itself held
        // a comma would cut in the wrong place.
        return new JSONObject(new JSONArray("[" + script.substring(script.indexOf(',') + 1, script.length() - 1) + "]").getString(0));
    }
}
