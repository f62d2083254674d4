/*
 * Bridge object that page JavaScript calls through a WebView's @JavascriptInterface methods. These
 * methods are invoked on the WebView's background bridge thread, so anything touching views or the
 * WebView is moved to the UI thread through webView.post, runOnUiThread or the small *Task
 * runnables. Answers go back asynchronously by evaluating
 * swingWebViewPlugin.callBackInterfaceByApp(name, payload) or
 * swingWebViewPlugin.callbackStore[name](value), so the page has to be ready to receive them after
 * it calls. State shared with the rest of the app lives in the static AppSettings fields and in
 * AppController.instance. The module itself holds the context, the WebView, a lazily made
 * TextToSpeech, a LoginHelper and an optional in-app purchase module.
 */
package com.syrorex.webapp.javascript;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.onesignal.OneSignal;
import com.syrorex.webapp.R;
import com.syrorex.webapp.activity.WebActivity;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.AppController;
import config.AppSettings;
import login.LoginHelper;

public class SwingJavaScriptModule {

    /**
     * Every callback to the page is evaluated on this WebView, and it also serves as the handle
     * for posting work to the UI thread.
     */
    public WebView webView;
    /**
     * Created on the first speakOutViaTTS call and reused by later calls.
     */
    public TextToSpeech tts;
    /**
     * Several methods cast this to Activity, WebActivity or BaseWebActivity without an instanceof
     * check, so they throw ClassCastException for any other context.
     */
    public Context context;
    public LoginHelper loginHelper;

    /**
     * Stays null when the reflective load below fails; the purchase methods then do nothing and
     * send no answer.
     */
    public InAppModuleInterface inAppModule;

    public interface CallBack {
        void onMessage(HashMap<String, Object> hashMap);
    }

    public SwingJavaScriptModule(Context context, WebView webView) {
        this.webView = webView;
        this.context = context;
        this.loginHelper = new LoginHelper();
        try {
            // The class is looked up by name at run time. A missing class, a missing (Context,
            // WebView) constructor, a throwing constructor or a failed cast to
            // InAppModuleInterface is swallowed and leaves inAppModule null.
            Class inAppModuleClazz = Class.forName("com.syrorex.webapp.javascript.InAppModuleHelper");
            Constructor constructor = inAppModuleClazz.getConstructor(Context.class, WebView.class);
            this.inAppModule = (InAppModuleInterface) constructor.newInstance(context, webView);
        } catch (Exception e) {
        }

    }

    // TTS 서비스
    @JavascriptInterface
    public void speakOutViaTTS(String str) {
        try {
            //tts 다국어 처리 필요
            if (tts == null) {
                // Engine setup is asynchronous, so the first request is spoken from onInit rather
                // than right after construction. A call that arrives while setup is still pending
                // finds tts non-null and goes to the else branch instead.
                tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        JSONObject jsonResult = new JSONObject();
                            if(status == TextToSpeech.SUCCESS){
                                // The language is always Locale.KOREA. Because speak runs before
                                // this result is checked, the page can hear speech and still
                                // receive result false.
                                int result = tts.setLanguage(Locale.KOREA);
                                // The engine is ready now; the text asked for before it was is spoken here
                                tts.speak(str, TextToSpeech.QUEUE_FLUSH, null, null);
                                if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED){
                                    Log.e("TTS", "This Language is not supported");
                                    try {
                                        jsonResult.put("result",false);
                                        jsonResult.put("reason","This Language is not supported");
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                                else {
                                    try {
                                        jsonResult.put("result",true);
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            } else {
                                Log.e("TTS", "Initialization Failed!");
                                try {
                                    jsonResult.put("result",false);
                                    jsonResult.put("reason","Initialization Failed!");
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        // Only the call that creates the engine sends this answer; later calls
                        // through the else branch send none. The JSON is placed inside single
                        // quotes, e.g. callBackInterfaceByApp('speakOutViaTTS','{"result":true}').
                        final String callback = "swingWebViewPlugin.callBackInterfaceByApp('speakOutViaTTS','"+ jsonResult.toString() +"')";
                        // evaluateJavascript must run on the UI thread, hence the post.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.evaluateJavascript(callback,null);
                            }
                        });
                    }
                });
            } else {
                tts.speak(str, TextToSpeech.QUEUE_FLUSH, null, null);
            }
        }
        catch (Exception e){
            // A failure while creating the engine or speaking is swallowed, and the page gets no
            // answer.
            System.out.print("test");
            return;
        }
    }

    /**
     * Sends nothing back to the page; LoginHelper is always set by the constructor, and any
     * exception from logout is discarded.
     */
    @JavascriptInterface
    public void doLogout() {
        try {
            if (this.loginHelper != null) {
                this.loginHelper.logout(this.context);
            }
        } catch (Exception e) {

        }
        return;
    }

    /**
     * Forwards both page arguments together with the fixed app id literal; failures are discarded
     * and the page gets no answer.
     */
    @JavascriptInterface
    public void doLogin(String str , String mdat) {
        try {
            if (this.loginHelper != null) {
                this.loginHelper.login(this.context, str, mdat ,"YOUR_APP_ID");
            }
        } catch (Exception e) {

        }
        return;
    }

    /**
     * Does nothing unless the context is a WebActivity; doShare is called directly on the bridge
     * thread, not posted.
     */
    @JavascriptInterface
    public void doShare() {
        if(this.context instanceof WebActivity) {
            ((WebActivity)this.context).doShare();
        }
    }

    @JavascriptInterface
    public void doShareWithUrl(String url) {
        if(this.context instanceof WebActivity) {
            ((WebActivity)this.context).doShareWithUrl(url);
        }
    }

    /**
     * onBackPressed is posted so it runs on the UI thread.
     */
    @JavascriptInterface
    public void navigateBack() {
        if(this.context instanceof WebActivity) {
            webView.post(() -> ((WebActivity) context).onBackPressed());
        }
    }

    /**
     * context is a public field, so it is checked again inside the posted runnable before the
     * cast.
     */
    @JavascriptInterface
    public void goHome() {
        if(this.context instanceof WebActivity) {
            // runs on UI thread
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if(SwingJavaScriptModule.this.context instanceof WebActivity) {
                        ((WebActivity) SwingJavaScriptModule.this.context).goHome();
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void forward() {
        if(this.context instanceof WebActivity) {
            // runs on UI thread
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if(SwingJavaScriptModule.this.context instanceof WebActivity) {
                        ((WebActivity) SwingJavaScriptModule.this.context).goForward();
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void back() {
        if(this.context instanceof WebActivity) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if(SwingJavaScriptModule.this.context instanceof WebActivity) {
                        ((WebActivity) SwingJavaScriptModule.this.context).goBack();
                    }
                }
            });

        }
    }

    /**
     * The reload is posted because WebView methods must run on the UI thread.
     */
    @JavascriptInterface
    public void refresh() {
        if(this.context instanceof WebActivity) {
            webView.post(() -> webView.reload());
        }
    }

    /**
     * Runs on the bridge thread with no answer to the page; the clip label is always "text".
     */
    @JavascriptInterface
    public void copyToClipboard(String copyText) {
        ClipboardManager clipboard = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text",  copyText);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Reports device and app details as JSON to callBackInterfaceByApp('getAppVersion', ...),
     * where sdk_version is a number and the rest are strings. A null value, such as a radio
     * version the device does not report, drops that key, because JSONObject.put with null removes
     * the mapping. A NameNotFoundException from getPackageInfo is caught below, and then no answer
     * is sent.
     */
    @JavascriptInterface
    public void getAppVersion() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            int version = Build.VERSION.SDK_INT;
            String versionRelease = Build.VERSION.RELEASE;
            String radioVersion = Build.getRadioVersion();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String app_version = packageInfo.versionName;
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("model", model);
                jsonObj.put("sdk_version", version);
                jsonObj.put("version_release", versionRelease);
                jsonObj.put("manufacturer", manufacturer);
                jsonObj.put("app_version", app_version);
                jsonObj.put("radio_version", radioVersion);
                jsonObj.put("package_name", packageInfo.packageName);
                jsonObj.put("uuid", AppSettings.uuid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final String result = jsonObj.toString();
            final String callback = "swingWebViewPlugin.callBackInterfaceByApp('getAppVersion','"+ result +"')";
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(callback, null);
                }
            });
            System.out.println("next post");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("end");
    }

    @JavascriptInterface
    public void showMenu() {
        if(this.context instanceof WebActivity) {
            ((WebActivity)this.context).showMenu();
        }
    }

    /**
     * Uses AppController's web activity rather than this module's context. "Y" shows the toolbar
     * and takes auto-hide from the second argument; anything else hides the toolbar and turns
     * auto-hide off. For example, ("Y","N") gives hideToolbar false with auto-hide false, and
     * ("N","Y") gives hideToolbar true with auto-hide false.
     */
    @JavascriptInterface
    public void updateAppForToolbar(final String use_toolbar_yn, final String auto_hide_yn) {
        AppController.instance.webActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if("Y".equals(use_toolbar_yn)) {
                    AppSettings.hideToolbar = false;
                    AppSettings.toolbarAutoHide = "Y".equals(auto_hide_yn); // 자동 숨김 여부
                } else {
                    AppSettings.hideToolbar = true;
                    AppSettings.toolbarAutoHide = false; // 자동 숨김 여부
                }
                AppController.instance.webActivity.updateAppForUi();
            }
        });
    }

    /**
     * The ad runnables are run on the UI thread of the context cast to Activity.
     */
    @JavascriptInterface
    public void closeBanner() {
        ((Activity) context).runOnUiThread(new CloseBannerTask(this));
    }

    @JavascriptInterface
    public void showBanner() {
        // The no-argument overload passes a null ad id.
        showBanner(null);
    }

    @JavascriptInterface
    public void showBanner(String ad_id) {
        ((Activity) context).runOnUiThread(new BannerAdTask(this, ad_id));
    }

    @JavascriptInterface
    public void showInitAd() {
        // The no-argument overload passes a null ad id to InitAdTask.
        showInitAd(null);
    }

    @JavascriptInterface
    public void showInitAd(String ad_id) {
        ((Activity) context).runOnUiThread(new InitAdTask(this, ad_id));
    }

    @JavascriptInterface
    public  void showRewardInterstitial(String ad_id) {
        ((Activity) context).runOnUiThread(new InterstitialAdTask(this, ad_id));
    }

    @JavascriptInterface
    public void showRewardAd(String ad_id) {
        ((Activity) context).runOnUiThread(new RewardAdsTask(this, ad_id));
    }

    @JavascriptInterface
    public void clearCache() {
        // clearCache(true) also removes disk-cached files. All three calls run in one UI-thread
        // step.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.clearCache(true);
                webView.clearFormData();
                webView.clearSslPreferences();
            }
        });
    }

    /**
     * permission is a manifest permission name such as android.permission.CAMERA. The answer is
     * "granted" or "denied" and goes to callbackStore['checkPermission'], not to
     * callBackInterfaceByApp.
     */
    @JavascriptInterface
    public void checkPermission(String permission) {
        boolean isAllowed = ContextCompat.checkSelfPermission(context, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        webView.post(() -> sendCheckPermissionResult(isAllowed));
    }

    @JavascriptInterface
    public void requestPermission(String permission) {
        // If the permission is missing, the system dialog is requested on AppController's web
        // activity with request code 9004, and this method itself sends no answer. If it is
        // already held, "granted" is sent at once.
        if(ContextCompat.checkSelfPermission(context, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(AppController.instance.webActivity, new String[]{permission},9004);
        } else {
            webView.post(() -> invokeRequestPermissionCallback(this));
        }
    }

    @JavascriptInterface
    public void isCanForward() {
        // The WebView answers on the UI thread only
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // On the bridge thread, the method re-posts itself; the second run finds the main
            // looper and continues below.
            webView.post(this::isCanForward);
            return;
        }
        if(this.context instanceof WebActivity) {
            JSONObject jsonObj = new JSONObject();
            try {
                // String.valueOf makes the result the string "true" or "false", giving
                // {"result":"true"} rather than a JSON boolean.
                jsonObj.put("result", String.valueOf(webView.canGoForward()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final String result = jsonObj.toString();
            final String callback = "swingWebViewPlugin.callBackInterfaceByApp('isCanForward','"+ result +"')";

            // Although this code is already on the UI thread, the callback is posted again, so it
            // runs after the current message rather than inline.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(callback, null);
                }
            });
        }
    }


    @JavascriptInterface
    public void isCanBack() {
        // The WebView answers on the UI thread only
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Mirrors isCanForward: the method re-posts itself to the UI thread, then reports
            // webView.canGoBack() as the string "true" or "false".
            webView.post(this::isCanBack);
            return;
        }
        if(this.context instanceof WebActivity) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("result", String.valueOf(webView.canGoBack()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final String result = jsonObj.toString();
            final String callback = "swingWebViewPlugin.callBackInterfaceByApp('isCanBack','"+ result +"')";

            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(callback, null);
                }
            });
        }
    }


    /**
     * Reports one of these states: "off_on_system" when notifications are off system-wide,
     * "off_on_permission" on API 33+ without POST_NOTIFICATIONS, "off_on_app" when
     * AppSettings.pushEnabled is false, and otherwise "1". The "1" becomes "off_on_system" again
     * when the channel named "Miscellaneous" has importance NONE. Example: API 34, notifications
     * allowed, permission granted, pushEnabled true and that channel blocked gives
     * "off_on_system".
     */
    @JavascriptInterface
    public void isNotificationEnabled() {
        boolean isEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        String osType = "off_on_system";
        if(isEnabled) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // TIRAMISU == SDK 33 버전
                if(ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    osType = "off_on_permission";
                } else {
                    isEnabled = AppSettings.pushEnabled;
                    if(!isEnabled) {
                        osType = "off_on_app";
                    } else {
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        osType = "1";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
                            for (NotificationChannel notificationChannel : notificationChannels) {
                                if (notificationChannel != null && notificationChannel.getName().equals("Miscellaneous") && notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                                    osType = "off_on_system";
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                // Below API 33 there is no runtime notification permission, so this branch goes
                // straight to the app flag and channel check.
                isEnabled = AppSettings.pushEnabled;
                if(!isEnabled) {
                    osType = "off_on_app";
                } else {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    osType = "1";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
                        for (NotificationChannel notificationChannel : notificationChannels) {
                            if (notificationChannel != null && notificationChannel.getName().equals("Miscellaneous") && notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                                osType = "off_on_system";
                                break;
                            }
                        }
                    }
                }
            }
        }
        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.put("result", osType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The state is always computed, but it is sent only when the context is a WebActivity.
        if(this.context instanceof WebActivity) {
            final String callback = "swingWebViewPlugin.callBackInterfaceByApp('isNotificationEnabled','"+ jsonResult.toString() +"')";
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(callback, null);
                }
            });
        }
    }


    @JavascriptInterface
    public void doClosePopup() {
        try{
            // The try covers only the scheduling; the cast and closeSubWebView run later on the UI
            // thread, outside it.
            AppController.instance.webActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((WebActivity)SwingJavaScriptModule.this.context).closeSubWebView(null);
                }
            });
        }
        catch (Exception e){
            System.out.println(e);
            return;
        }
    }

    /**
     * Runs WebActivity.doBookmark on the UI thread; it does nothing for other contexts.
     */
    @JavascriptInterface
    public void doBookmark() {
        if(this.context instanceof WebActivity) {
            ((WebActivity)this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((WebActivity) SwingJavaScriptModule.this.context).doBookmark();
                }
            });
        }
    }

    @JavascriptInterface
    public void doAppLoad(String url) {
        // Both flags are set before the task is posted. PreviewBuildCodeTask clears previewMode
        // once the build-code response arrives, then restarts the app at Splash.
        AppSettings.previewMode = true;
        AppSettings.appUrl = url;
        webView.post(new PreviewBuildCodeTask(this));
    }

    @JavascriptInterface
    public void doExternalOpen(String url) {
        try{
            // If no activity handles the URI, the exception is swallowed and the page gets no
            // answer.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
        catch (Exception e){
            System.out.print("test");
            return;
        }
    }

    @JavascriptInterface
    public void openBrowser(String url) {
        try{
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            // Setting the top byte forces full alpha, so the toolbar is always opaque. For
            // example, 0x00FFFFFF becomes 0xFFFFFFFF.
            int toolbarColor = ContextCompat.getColor(context, R.color.white) | 0xFF000000;
            builder.setToolbarColor(toolbarColor);
            // openCustomTab pins the intent to a single package; if that package cannot handle it,
            // the exception is swallowed here.
            openCustomTab(context, builder.build(), Uri.parse(url));
        }
        catch (Exception e){
            System.out.print("test");
            return;
        }
    }

    // Finishes this task's activities and then ends the process with System.exit(0)
    @JavascriptInterface
    public void doExitApp() {
        try{
            ((WebActivity)this.context).finishAffinity();
            System.exit(0);
        }
        catch (Exception e){
            return;
        }
    }

    /**
     * Values go to the private preferences file "MySharedPref", which getVariable reads. apply
     * writes asynchronously, a repeated key overwrites the old value, and a null value removes the
     * key.
     */
    @JavascriptInterface
    public void setVariable(String key, String value) {
        try{
            SharedPreferences appSpecificPreferences = context.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = appSpecificPreferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
        catch (Exception e){
            return;
        }
    }

    @JavascriptInterface
    public void getVariable(String key) {
        try{
            SharedPreferences appSpecificPreferences = context.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
            // A key that was never set reads as "".
            String value = appSpecificPreferences.getString(key, "");
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("value", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final String result = jsonObj.toString();
            // JSONObject.quote turns the JSON text into an escaped JavaScript string literal. For
            // example, a stored value abc is sent as
            // callBackInterfaceByApp('getVariable',"{\"value\":\"abc\"}").
            final String callback = "swingWebViewPlugin.callBackInterfaceByApp('getVariable',"+ JSONObject.quote(result) +")";
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(callback, null);
                }
            });
        }
        catch (Exception e){
            System.out.print("test");
            return;
        }
    }

    @JavascriptInterface
    public void getDeviceToken(){
        JSONObject jsonObj = new JSONObject();
        try {
            // A null push id leaves the token key out, giving {}.
            jsonObj.put("token", OneSignal.getPushId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String callback = "swingWebViewPlugin.callBackInterfaceByApp('getDeviceToken','"+ jsonObj.toString() +"')";
        webView.post(() -> webView.evaluateJavascript(callback, null));
    }

    /**
     * Reports true when AppSettings.firstRun is set. Otherwise it reads the "firstrun" flag from
     * the preferences file named after the package, which defaults to true when never written.
     * This method only reads and never updates the flag.
     */
    @JavascriptInterface
    public void isFirstRun() {
        boolean param = AppSettings.firstRun;
        SharedPreferences pref = context.getSharedPreferences(AppSettings.packageName, Context.MODE_PRIVATE);
        if(param == false){
            param = pref.getBoolean("firstrun", true);
        }
        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.put("result", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String callback = "swingWebViewPlugin.callBackInterfaceByApp('isFirstRun','"+ jsonResult.toString() +"')";
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(callback, null);
            }
        });
    }

    @JavascriptInterface
    public void getDeviceUiStyle() {
        // Only the night bits of uiMode are kept. NIGHT_YES gives "dark", while NIGHT_NO and
        // NIGHT_UNDEFINED both give "light".
        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        String param = "light";

        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            param = "dark";
        }
        // The answer is a bare word, not JSON.
        final String callback = "swingWebViewPlugin.callBackInterfaceByApp('getDeviceUiStyle','"+ param +"')";
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(callback, null);
            }
        });

    }

    /**
     * The purchase methods forward to inAppModule and quietly do nothing when it failed to load.
     */
    @JavascriptInterface
    public void restorePurchases(String data) {
        if(this.inAppModule != null) {
            this.inAppModule.restorePurchases(data);
        }
    }

    @JavascriptInterface
    public void subscribe(String productId) {
        if(this.inAppModule != null) {
            this.inAppModule.subscribe(productId);
        }
    }

    @JavascriptInterface
    public void buy(String productId) {
        // The single-argument buy uses the purchase type "consume".
        this.buy(productId, "consume");
    }

    @JavascriptInterface
    public void buy(String productId, String type) {
        if(this.inAppModule != null) {
            this.inAppModule.buy(productId, type);
        }
    }

    /**
     * Persists "enabled" in the default preferences and sets AppSettings.pushEnabled, which
     * isNotificationEnabled reads, then resumes OneSignal push delivery.
     */
    @JavascriptInterface
    public void activePush() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("Notification_switch_data", "enabled").apply();
        AppSettings.pushEnabled = true;
        OneSignal.disablePush(false);
    }
    /**
     * Mirror of activePush: it persists "disabled", clears AppSettings.pushEnabled and stops
     * OneSignal push delivery.
     */
    @JavascriptInterface
    public void inactivePush() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("Notification_switch_data", "disabled").apply();
        AppSettings.pushEnabled = false;
        OneSignal.disablePush(true);
    }

    @JavascriptInterface
    public void goToNotificationSetting(String type) {
        // "system" opens the OS notification settings for this package's "Miscellaneous" channel,
        // the same channel isNotificationEnabled checks. "app" opens the in-app notification list,
        // and any other value does nothing.
        if("system".equals(type)) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, "Miscellaneous");
            context.startActivity(intent);
        } else if("app".equals(type)) {
            AppController.instance.webActivity.goToNotificationList();
        }
    }

    @JavascriptInterface
    public void goToSetting() {
        if(this.context instanceof WebActivity) {
            ((WebActivity)this.context).goToSetting();
        }
    }

    @JavascriptInterface
    public void goToBookmarkList() {
        if(this.context instanceof WebActivity) {
            ((WebActivity)this.context).goToBookmarkList();
        }
    }

    @JavascriptInterface
    public void goToNotificationList() {
        if(this.context instanceof WebActivity) {
            ((WebActivity)this.context).goToNotificationList();
        }
    }
    /**
     * Clears the back/forward list and rebuilds the toolbar in the same UI-thread step, after the
     * history is gone.
     */
    @JavascriptInterface
    public void clearWebViewRouteHistory() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
                if(SwingJavaScriptModule.this.context instanceof WebActivity){
                    ((WebActivity)SwingJavaScriptModule.this.context).RebuildToolbar();
                }
            }
        });
    }

    /**
     * Expects JSON with url, method and parameter, where parameter is an object. A missing key or
     * malformed JSON is caught at the bottom, so no request is made and the page gets no answer.
     */
    @JavascriptInterface
    public void requestCallOnApp(String requestCallOnAppData) {
        try {
            JSONObject json = new JSONObject(requestCallOnAppData);
            String url = json.get("url").toString();
            String method = json.get("method").toString();
            JSONObject param = json.getJSONObject("parameter");
            int httpType = Request.Method.POST;

            // The method name is case-insensitive: "get" puts the parameters in the query string,
            // and any other value sends a POST. For example, url x with parameter {"a":"1"} and
            // method "GET" becomes x?a=1.
            if("get".equals(method.toLowerCase())) {
                httpType = Request.Method.GET;
                Uri.Builder query = Uri.parse(url).buildUpon();
                for (Iterator<String> keys = param.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    query.appendQueryParameter(key, param.getString(key));
                }
                url = query.build().toString();
            }

            final Request<String> stringRequest= new StringRequest(httpType,
                    url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i("Ret:", response);
                    // Success always reports code "200". The body is tried first as a JSON object,
                    // then as a JSON array, then kept as a raw string. For example, a body ok
                    // gives {"code":"200","response":"ok"}.
                    JSONObject result = new JSONObject();
                    try {
                        result.put("code", "200");
                        try{
                            result.put("response", new JSONObject(response));
                        } catch (JSONException e) {
                            try{
                                JSONArray jsonArray = new JSONArray(response);
                                result.put("response", jsonArray);
                            } catch (JSONException e1) {
                                result.put("response", response);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // quote escapes the whole result into one JavaScript string literal, so quotes
                    // inside the response survive.
                    final String callback = "swingWebViewPlugin.callBackInterfaceByApp('requestCallOnApp',"+ JSONObject.quote(result.toString()) +")";
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.evaluateJavascript(callback, null);
                        }
                    });
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // code is present only when the server answered; a timeout or
                            // connection failure has no networkResponse. A null error message
                            // drops the response key.
                            JSONObject result = new JSONObject();
                            try {
                                if (error.networkResponse != null) {
                                    result.put("code", String.valueOf(error.networkResponse.statusCode));
                                }
                                result.put("response", error.getMessage());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            final String callback = "swingWebViewPlugin.callBackInterfaceByApp('requestCallOnApp',"+ JSONObject.quote(result.toString()) +")";
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.evaluateJavascript(callback, null);
                                }
                            });
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("app-id", "YOUR_APP_ID");
                    headers.put("uuid", AppSettings.uuid);
                    headers.put("package_name", AppSettings.packageName);
                    return headers;
                }

                // Volley reads these parameters only for requests with a body, so for GET they are
                // sent only through the query string built above.
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    Iterator<String> keys = param.keys();

                    while(keys.hasNext()) {
                        String key = keys.next();
                        try {
                            params.put(key, param.getString(key));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return params;
                }
            };

            RequestQueue requestQueue = AppController.instance.getRequestQueue();
            // The first timeout is 2000 ms with 2 retries and a backoff multiplier of 1, so the
            // attempts wait 2000, 4000 and 8000 ms.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    2000,
                    2,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(stringRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The intent is pinned to a single browser package. If it cannot be started, the exception
     * reaches the caller; openBrowser swallows it.
     */
    public void openCustomTab(Context context, CustomTabsIntent customTabsIntent, Uri uri) {
        customTabsIntent.intent.putExtra("android.webkit.extra.JAVASCRIPT_ENABLED", true);
        customTabsIntent.intent.putExtra("android.webkit.extra.LOAD_WITH_OVERLAY", true);
        customTabsIntent.intent.setPackage("com.android.chrome");
        customTabsIntent.intent.setData(uri);
        ContextCompat.startActivity(context, customTabsIntent.intent, null);
    }

    /**
     * Must run on the UI thread; checkPermission posts it there.
     */
    private void sendCheckPermissionResult(boolean isAllowed) {
        final String callback = "swingWebViewPlugin.callbackStore['checkPermission']('" + (isAllowed ? "granted" : "denied") + "')";
            webView.evaluateJavascript(callback, null);
    }

    private void sendRequestPermissionResult() {
        final String callback = "swingWebViewPlugin.callbackStore['requestPermission']('" + "granted" + "')";
        webView.evaluateJavascript(callback, null);
    }

    /**
     * Static entry point that sends the requestPermission "granted" answer for a given module;
     * like the method it wraps, it must run on the UI thread.
     */
    public static void invokeRequestPermissionCallback(SwingJavaScriptModule swingJavaScriptModule) {
        swingJavaScriptModule.sendRequestPermissionResult();
    }
}
