/*
 * Application subclass that publishes itself as the static instance in onCreate, before any
 * activity starts. It loads startup values into AppSettings and lazily creates one Volley request
 * queue for the app. Activities register themselves in webActivity and mainActivity.
 */
package config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.syrorex.webapp.activity.WebActivity;

import java.util.UUID;

public class AppController extends Application {
    public static AppController instance;
    public WebActivity webActivity;
    public Activity mainActivity;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppSettings.packageName = getPackageName();
        SharedPreferences pref = getSharedPreferences(AppSettings.packageName, Context.MODE_PRIVATE);
        // On the very first start, no uuid is stored, so a random one is made. It is written back
        // right after, so later starts read the same value.
        AppSettings.uuid = pref.getString("uuid", UUID.randomUUID().toString());
        // The flag is read before false is written, so it is true only on the first start.
        AppSettings.firstRun = pref.getBoolean("firstrun", true);
        pref.edit().putString("uuid", AppSettings.uuid).putBoolean("firstrun", false).apply();
        // Push counts as enabled unless the stored value is exactly "disabled". A missing value
        // reads as "enabled".
        AppSettings.pushEnabled = !"disabled".equals(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("Notification_switch_data", "enabled"));
    }

    // One request queue for the app, so that its dispatcher threads start once
    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }
}
