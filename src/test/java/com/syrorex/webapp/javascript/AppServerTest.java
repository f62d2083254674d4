/*
 * Tests two bridge calls that reach servers; both are awaited with Start.idleUntil because the
 * work runs off the main thread. doAppLoad fetches build codes from a local ApiServer, applies
 * them and restarts the app through its first screen into the loaded page. requestCallOnApp sends
 * a request to a local JDK HttpServer and answers the page with the status and parsed body.
 * resetSettings restores the static AppSettings fields that doAppLoad changes.
 */
package com.syrorex.webapp.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;
import com.syrorex.webapp.R;
import com.syrorex.webapp.LaunchedApp;
import com.syrorex.webapp.Start;
import com.syrorex.webapp.activity.Splash;
import com.syrorex.webapp.activity.WebActivity;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import config.AppSettings;
import server.ApiServer;

public class AppServerTest extends LaunchedApp {
    @After
    public void resetSettings() {
        AppSettings.appUrl = null;
        AppSettings.toolbarBackgroundColor = AppSettings.menuBackgroundColor = AppSettings.menuTextColor = "";
        AppSettings.askOnExit = AppSettings.useTopMoveButton = AppSettings.hideToolbar = false;
        AppSettings.useSystemFontSize = true;
    }

    @Test
    public void appLoadAppliesTheBuildCodesAndRestartsIntoThePage() throws Exception {
        // ApiServer serves the files under stubs/build-codes on the fixed port 18090, so this test
        // cannot run while another process holds that port.
        HttpServer server = ApiServer.start(18090, Path.of("stubs", "build-codes"));
        Intent[] restart = new Intent[1];
        try {
            bridge.doAppLoad("https://app.example/start");
            // previewMode is set as soon as the load starts and must be cleared once the codes are
            // applied.
            assertTrue(AppSettings.previewMode);
            // Waits until the restart intent appears. The lambda stores it in an array because it
            // can only capture effectively final variables. If the wait times out, restart[0]
            // stays null and the check below throws, while finally still stops the server.
            Start.idleUntil(() -> (restart[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        } finally {
            server.stop(0);
        }
        assertFalse(AppSettings.previewMode);
        assertTrue(activity.isFinishing());
        assertEquals(Splash.class.getName(), restart[0].getComponent().getClassName());
        // Following the restart as a launch shows that the codes took effect: the loaded page,
        // toolbar colour, top button, text zoom and askOnExit.
        WebActivity restarted = Start.follow(restart[0]);
        assertEquals("https://app.example/start", shadowOf(restarted.webView).getLastLoadedUrl());
        assertEquals(0xFF3F51B5, ((ColorDrawable) restarted.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.button_top).getVisibility());
        assertEquals(100, restarted.webView.getSettings().getTextZoom());
        assertTrue(AppSettings.askOnExit);
    }

    private JSONObject call(String url, String method) throws Exception {
        // Empties the last evaluated script so idleUntil waits for this call's reply, not the
        // previous call's.
        activity.webView.evaluateJavascript("", null);
        // The parameters are q "a b" and n 1. GET sends them as the query q=a%20b&n=1. POST sends
        // them as the form body q=a+b&n=1&, with a trailing ampersand and no query.
        bridge.requestCallOnApp("{\"url\":\"" + url + "\",\"method\":\"" + method + "\",\"parameter\":{\"q\":\"a b\",\"n\":1}}");
        Start.idleUntil(() -> web.getLastEvaluatedJavascript().startsWith("swingWebViewPlugin"));
        return answer(web.getLastEvaluatedJavascript());
    }

    private static long dispatchers() {
        // Counts live Volley NetworkDispatcher threads; the same count after more calls shows that
        // requests add no dispatchers.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void requestCallOnAppSendsTheParametersAndAnswersTheStatus() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/echo", exchange -> {
            // Echoes the method, raw query, body and app-id header so the reply shows exactly what
            // the app sent. A missing query prints as "null" through String.format.
            byte[] body = String.format("{\"method\":\"%s\",\"query\":\"%s\",\"body\":\"%s\",\"appId\":\"%s\"}",
                    exchange.getRequestMethod(), exchange.getRequestURI().getRawQuery(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                    exchange.getRequestHeaders().getFirst("app-id")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            JSONObject get = call(base + "/echo", "GET");
            assertEquals("200", get.getString("code"));
            long dispatchers = dispatchers();
            assertEquals("{\"method\":\"GET\",\"query\":\"q=a%20b&n=1\",\"body\":\"\",\"appId\":\"YOUR_APP_ID\"}", get.getJSONObject("response").toString());
            JSONObject post = call(base + "/echo", "POST");
            assertEquals("{\"method\":\"POST\",\"query\":\"null\",\"body\":\"q=a+b&n=1&\",\"appId\":\"YOUR_APP_ID\"}", post.getJSONObject("response").toString());
            // A 404 still answers the page, with its code, rather than failing.
            assertEquals("404", call(base + "/missing", "GET").getString("code"));
            assertEquals(dispatchers, dispatchers());
        } finally {
            server.stop(0);
        }
    }
}
