/*
 * Answers the page's purchase calls. Every call builds a JSON object with the product id and
 * Store.isPaid for it, then calls swingWebViewPlugin.callBackInterfaceByApp in the page with the
 * call name and that JSON. The script runs through webView.post, so it executes on the view's
 * thread whichever thread called.
 */
package com.syrorex.webapp.javascript;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import billing.Store;

// The app's in-app purchases; the store is the billing stand-in in stubs/
public class InAppModuleHelper implements InAppModuleInterface {
    public final WebView webView;

    /**
     * The context is not kept; only the view is needed to answer.
     */
    public InAppModuleHelper(Context context, WebView webView) {
        this.webView = webView;
    }

    @Override
    public void restorePurchases(String data) {
        answer("restorePurchases", data);
    }

    @Override
    public void subscribe(String productId) {
        answer("subscribe", productId);
    }

    @Override
    public void buy(String productId, String type) {
        answer("buy", productId);
    }

    private void answer(String call, String productId) {
        JSONObject result = new JSONObject();
        try {
            result.put("productId", productId);
            result.put("paid", Store.isPaid(productId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The call name and the JSON text are both passed as single-quoted script strings.
        // Example: buy("p1") gives callBackInterfaceByApp('buy','{"productId":"p1","paid":…}').
        final String callback = "swingWebViewPlugin.callBackInterfaceByApp('" + call + "','" + result + "')";
        webView.post(() -> webView.evaluateJavascript(callback, null));
    }
}
