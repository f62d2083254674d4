/*
 * Fetches the app's build codes from the API, applies them to the static AppSettings fields and
 * restarts the app at the Splash activity. SwingJavaScriptModule.doAppLoad sets
 * AppSettings.previewMode and appUrl, then posts this task to the WebView's thread. run only
 * builds a Volley GET and enqueues it on AppController's queue; the real work happens later in the
 * response listener. The response array is scanned twice: the first pass settles appPrototype and
 * isWebViewMode, and the second pass reads mode-specific codes that depend on that flag, so the
 * first pass must finish before the second starts.
 */
package com.syrorex.webapp.javascript;

import android.content.Intent;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syrorex.webapp.activity.Splash;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.AppController;
import config.AppSettings;

/**
 * Holds the module only to reach its context, which is used for the Splash launch when no main
 * activity is registered.
 */
class PreviewBuildCodeTask implements Runnable
{
    public final SwingJavaScriptModule module;

    public PreviewBuildCodeTask(SwingJavaScriptModule module)
    {
        this.module = module;
    }
    @Override
    public void run() {
        // The app_id query value is the same literal that is sent in the app-id header below.
        String url = AppSettings.getApiUrl(
            "app_base/app-preview-build-code?app_id=" + "YOUR_APP_ID"
        );
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i("Ret:", response);
                    // Preview mode is cleared as soon as any response arrives, before parsing. A
                    // body that fails to parse therefore still leaves previewMode false, and no
                    // restart happens.
                    AppSettings.previewMode = false;
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        for(int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonBuildCode = jsonArray.getJSONObject(i);
                            // If several APP_PROTOTYPE entries exist, the last one wins. If there
                            // are none, appPrototype and isWebViewMode keep their earlier values.
                            if((jsonBuildCode.has("build_code")) && ("APP_PROTOTYPE").equals(jsonBuildCode.getString("build_code"))) {
                                // A missing build_value stays "", which selects the webview
                                // branch. For example, {"build_code":"APP_PROTOTYPE"} gives
                                // M_pt_v3_webview with isWebViewMode true.
                                String value = "";
                                if(jsonBuildCode.has("build_value")) {
                                    value = jsonBuildCode.getString("build_value");
                                }
                                if("pt_v3_pushOnly".equals(value)) {
                                    AppSettings.appPrototype = "M_pt_v3_pushOnly";
                                    AppSettings.isWebViewMode = false;
                                } else {
                                    AppSettings.appPrototype = "M_pt_v3_webview";
                                    AppSettings.isWebViewMode = true;
                                }
                            }
                        }
                        // The second pass runs only after the prototype pass, so the mode checks
                        // below see the final isWebViewMode.
                        for(int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonBuildCode = jsonArray.getJSONObject(i);

                            // Colour codes apply in both modes and are stored as raw strings
                            // without validation; a missing build_value stores "".
                            if ((jsonBuildCode.has("build_code")) && ("ADV_BACKGROUND_COLOR_MENU").equals(jsonBuildCode.getString("build_code"))) {
                                AppSettings.menuBackgroundColor = jsonBuildCode.has("build_value") ? jsonBuildCode.getString("build_value") : "";
                            } else if ((jsonBuildCode.has("build_code")) && ("ADV_BACKGROUND_COLOR_TOOLBAR").equals(jsonBuildCode.getString("build_code"))) {
                                AppSettings.toolbarBackgroundColor = jsonBuildCode.has("build_value") ? jsonBuildCode.getString("build_value") : "";
                            } else if ((jsonBuildCode.has("build_code")) && ("ADV_TEXT_COLOR_MENU").equals(jsonBuildCode.getString("build_code"))) {
                                AppSettings.menuTextColor = jsonBuildCode.has("build_value") ? jsonBuildCode.getString("build_value") : "";
                            }

                            // The yes/no codes turn a flag on only for an exact "Y". Values such
                            // as "y", "N", "" or a missing build_value all give false.
                            if (!AppSettings.isWebViewMode) {
                                if ((jsonBuildCode.has("build_code")) && ("PUSH_USE_SYS_FONT_SIZE_YN").equals(jsonBuildCode.getString("build_code"))) {
                                    AppSettings.useSystemFontSize = "Y".equals(jsonBuildCode.has("build_value") ? jsonBuildCode.getString("build_value") : "");
                                } else if ((jsonBuildCode.has("build_code")) && ("PUSH_TOP_MOVE_BTN_YN").equals(jsonBuildCode.getString("build_code"))) {
                                    AppSettings.useTopMoveButton = "Y".equals(jsonBuildCode.has("build_value") ? jsonBuildCode.getString("build_value") : "");
                                } else if ((jsonBuildCode.has("build_code")) && ("PUSH_AUTO_HIDE_YN").equals(jsonBuildCode.getString("build_code"))) {
                                    AppSettings.toolbarAutoHide = "Y".equals(jsonBuildCode.has("build_value") ? jsonBuildCode.getString("build_value") : ""); // 자동 숨김 여부
                                } else if ((jsonBuildCode.has("build_code")) && ("PUSH_BASIC_YN").equals(jsonBuildCode.getString("build_code"))) {
                                    AppSettings.useBasicMode = "Y".equals(jsonBuildCode.has("build_value") ? jsonBuildCode.getString("build_value") : ""); // 기본 모드 사용 여부
                                } else if ((jsonBuildCode.has("build_code")) && ("PUSH_USE_TOOLBAR_YN").equals(jsonBuildCode.getString("build_code"))) {
                                    // This flag is inverted: only an exact "N" hides the toolbar.
                                    // "Y", "" or a missing value leaves it shown.
                                    AppSettings.hideToolbar = "N".equals(jsonBuildCode.has("build_value") ? jsonBuildCode.getString("build_value") : "");
                                }
                            }

                            if (AppSettings.isWebViewMode) {
                                if ((jsonBuildCode.has("build_code")) && ("WEBVIEW_BASIC_YN").equals(jsonBuildCode.getString("build_code"))) {
                                    AppSettings.useBasicMode = "Y".equals(jsonBuildCode.has("build_value") ? jsonBuildCode.getString("build_value") : ""); // 기본 모드 사용 여부
                                } else if ((jsonBuildCode.has("build_code")) && ("WEBVIEW_IS_ASK_EXIT").equals(jsonBuildCode.getString("build_code"))) {
                                    AppSettings.askOnExit = "Y".equals(jsonBuildCode.has("build_value") ? jsonBuildCode.getString("build_value") : "");
                                } else if ((jsonBuildCode.has("build_code")) && ("WEBVIEW_TOP_MOVE_BTN_YN").equals(jsonBuildCode.getString("build_code"))) {
                                    AppSettings.useTopMoveButton = "Y".equals(jsonBuildCode.has("build_value") ? jsonBuildCode.getString("build_value") : "");
                                }  else if ((jsonBuildCode.has("build_code")) && ("WEBVIEW_USE_SYS_FONT_SIZE_YN").equals(jsonBuildCode.getString("build_code"))) {
                                    AppSettings.useSystemFontSize = "Y".equals(jsonBuildCode.has("build_value") ? jsonBuildCode.getString("build_value") : "");
                                }
                                // This assignment runs for every entry, whatever its code. In
                                // webview mode any non-empty array therefore forces hideToolbar
                                // true, while an empty array leaves it unchanged.
                                AppSettings.hideToolbar = true;
                            }
                        }
                    } catch (JSONException e) {
                        // This catch is reached when the body is not a JSON array or an element is
                        // not an object. Settings already written by earlier entries stay, and the
                        // restart below is skipped.
                        Log.e("Ret:", "unreadable build codes", e);
                        return;
                    }

                    Intent intent;
                    Log.d("Activity", "Push - Splash Activity Start");

                    // When a main activity is registered, the web activity and main activity are
                    // finished first and Splash is launched from the main activity. Otherwise
                    // Splash is launched from the module's context.
                    AppController instance = AppController.instance;
                    if(instance.mainActivity != null) {
                        instance.webActivity.finishActivity();
                        instance.webActivity = null;
                        instance.mainActivity.finish();
                        intent = new Intent(instance.mainActivity, Splash.class);
                        // NEW_TASK with CLEAR_TASK clears the existing task, so Splash becomes its
                        // only activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        instance.mainActivity.startActivity(intent);
                    } else {
                        intent = new Intent(PreviewBuildCodeTask.this.module.context, Splash.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        PreviewBuildCodeTask.this.module.context.startActivity(intent);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or server failure is only printed. previewMode then stays true,
                    // because it is reset only in the success listener.
                    System.out.println("error");
                    error.printStackTrace();
                }
            }
        ) {
            // Volley asks for the headers on each attempt, so retries carry the current uuid and
            // package name.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("app-id", "YOUR_APP_ID");
                headers.put("uuid", AppSettings.uuid);
                headers.put("package_name", AppSettings.packageName);
                return headers;
            }
        };

        RequestQueue requestQueue = AppController.instance.getRequestQueue();
        // The first timeout is 2000 ms with up to 3 retries, and each retry grows the timeout by
        // the default multiplier of 1. With this backoff the attempts wait 2000, 4000, 8000 and
        // 16000 ms before giving up.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                2000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }
}
