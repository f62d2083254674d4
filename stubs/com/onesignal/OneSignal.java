// Stand-in for the OneSignal push service, which is not served here: it keeps the state that the app
// sets and the device's push id, made once; nothing is sent anywhere.
package com.onesignal;

import java.util.UUID;

public class OneSignal {
    public static boolean pushDisabled;
    private static String pushId;

    public static void disablePush(boolean disable) {
        pushDisabled = disable;
    }

    public static synchronized String getPushId() {
        if (pushId == null) {
            // Made locally at random; OneSignal's own service assigns the real id.
            pushId = UUID.randomUUID().toString();
        }
        return pushId;
    }
}
