package compat;

import android.content.Context;

public class ContextUtils {
    public static final Object LOCK = new Object();

    public static class Api24 {
        public static Context createDeviceProtectedContext(Context context) {
            return context.createDeviceProtectedStorageContext();
        }
    }
}
