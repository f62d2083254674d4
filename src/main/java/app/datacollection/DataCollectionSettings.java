/*
 * Works out whether data collection starts enabled for one persistence key: a value stored in that
 * key's preference file wins, then the app manifest's meta-data, then a default of true. The
 * constructor does all of this once, and the result, the preferences and the publisher are then
 * kept as public fields.
 */
package app.datacollection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import events.EventPublisher;

public class DataCollectionSettings {
    /**
     * The same key is looked up in the preference file and in the manifest meta-data bundle.
     */
    private static final String DATA_COLLECTION_DEFAULT_ENABLED = "firebase_data_collection_default_enabled";
    public final Context context;
    public boolean enabled;
    public final SharedPreferences prefs;
    public final EventPublisher publisher;

    public DataCollectionSettings(Context context, String persistenceKey, EventPublisher publisher) {
        // On API 24 and later the context is swapped for device-protected storage, so the
        // preference file is opened there and can be read before the user unlocks the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = ContextCompat.createDeviceProtectedStorageContext(context);
        }
        this.context = context;
        // The persistence key is added to a fixed prefix, so each key gets its own private
        // preference file.
        this.prefs = context.getSharedPreferences("com.google.firebase.common.prefs:" + persistenceKey, Context.MODE_PRIVATE);
        this.publisher = publisher;
        // A stored preference wins over the manifest meta-data; both default to enabled
        boolean enabled = true;
        if (this.prefs.contains(DATA_COLLECTION_DEFAULT_ENABLED)) {
            enabled = this.prefs.getBoolean(DATA_COLLECTION_DEFAULT_ENABLED, true);
        } else {
            // A null package manager, application info or bundle, a missing key, or a
            // NameNotFoundException for the app's own package all keep the default of true.
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (applicationInfo != null) {
                        Bundle bundle = applicationInfo.metaData;
                        if (bundle != null && bundle.containsKey(DATA_COLLECTION_DEFAULT_ENABLED)) {
                            enabled = applicationInfo.metaData.getBoolean(DATA_COLLECTION_DEFAULT_ENABLED);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException unused) {
            }
        }
        this.enabled = enabled;
    }
}
