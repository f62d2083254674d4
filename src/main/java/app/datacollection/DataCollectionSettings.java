package app.datacollection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import compat.ContextUtils;
import events.EventPublisher;

public class DataCollectionSettings {
    private static final String DATA_COLLECTION_DEFAULT_ENABLED = "firebase_data_collection_default_enabled";
    public final Context context;
    public boolean enabled;
    public final SharedPreferences prefs;
    public final EventPublisher publisher;

    public DataCollectionSettings(Context context2, String str, EventPublisher publisher) {
        int i = Build.VERSION.SDK_INT;
        if (i >= 24) {
            Object obj = ContextUtils.LOCK;
            if (i >= 24) {
                context2 = ContextUtils.Api24.createDeviceProtectedContext(context2);
            } else {
                context2 = null;
            }
        }
        this.context = context2;
        this.prefs = context2.getSharedPreferences("com.google.firebase.common.prefs:" + str, 0);
        this.publisher = publisher;
        // A stored preference wins over the manifest meta-data; both default to enabled
        boolean z = true;
        if (this.prefs.contains(DATA_COLLECTION_DEFAULT_ENABLED)) {
            z = this.prefs.getBoolean(DATA_COLLECTION_DEFAULT_ENABLED, true);
        } else {
            try {
                PackageManager packageManager = context2.getPackageManager();
                if (packageManager != null) {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context2.getPackageName(), PackageManager.GET_META_DATA);
                    if (applicationInfo != null) {
                        Bundle bundle = applicationInfo.metaData;
                        if (bundle != null && bundle.containsKey(DATA_COLLECTION_DEFAULT_ENABLED)) {
                            z = applicationInfo.metaData.getBoolean(DATA_COLLECTION_DEFAULT_ENABLED);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException unused) {
            }
        }
        this.enabled = z;
    }
}
