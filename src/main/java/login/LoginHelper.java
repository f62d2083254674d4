/*
 * login writes the member id, member data and app id to the "login" preferences in one edit. apply
 * stores them asynchronously. logout clears every key in that file.
 */
package login;

import android.content.Context;

// Keeps the signed-in member in the app's preferences; no sign-in service is asked
public class LoginHelper {
    public void login(Context context, String memberId, String memberData, String appId) {
        context.getSharedPreferences("login", Context.MODE_PRIVATE).edit()
                .putString("member_id", memberId)
                .putString("member_data", memberData)
                .putString("app_id", appId)
                .apply();
    }

    public void logout(Context context) {
        context.getSharedPreferences("login", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
