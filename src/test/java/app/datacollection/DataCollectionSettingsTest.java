/*
 * Robolectric tests of how DataCollectionSettings sets enabled. It is on by default. A false flag
 * in the app's manifest meta-data turns it off when nothing is stored. A value stored in the
 * device-protected preferences for the given name outranks the meta-data.
 */
package app.datacollection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import events.EventPublisher;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final EventPublisher publisher = new EventPublisher() {};

    private void setMetaData(boolean enabled) {
        Bundle metaData = new Bundle();
        metaData.putBoolean("firebase_data_collection_default_enabled", enabled);
        // Writes the flag into the package info Robolectric keeps for this app, as if it came from
        // the manifest.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
    }

    @Test
    public void onByDefault() {
        assertTrue(new DataCollectionSettings(context, "app", publisher).enabled);
    }

    @Test
    public void metaDataCountsWhenNothingIsStored() {
        setMetaData(false);
        assertFalse(new DataCollectionSettings(context, "app", publisher).enabled);
    }

    @Test
    public void storedPreferenceWinsOverMetaData() {
        setMetaData(false);
        // The preferences file name ends with the same "app" name passed to the constructor.
        // commit is synchronous, so the value is stored before the settings object reads it.
        context.createDeviceProtectedStorageContext().getSharedPreferences("com.google.firebase.common.prefs:app", 0)
                .edit().putBoolean("firebase_data_collection_default_enabled", true).commit();
        assertTrue(new DataCollectionSettings(context, "app", publisher).enabled);
    }
}
