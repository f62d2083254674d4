// Stand-in for an ad network, which is not part of this app: it fetches nothing and shows a plain
// placeholder naming the ad id, a banner at the bottom of the screen or a full-screen ad that the user closes.
package ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdStandIn {
    private final Activity activity;
    private TextView banner;

    public AdStandIn(Activity activity) {
        this.activity = activity;
    }

    public void showBanner(String adId) {
        closeBanner();
        banner = label("Banner ad: " + name(adId), Color.LTGRAY, Color.BLACK);
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(banner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void closeBanner() {
        if (banner != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
            banner = null;
        }
    }

    public Dialog showFullScreen(String kind, String adId) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.DKGRAY);
        layout.addView(label(kind + ": " + name(adId), Color.DKGRAY, Color.WHITE));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.show();
        return dialog;
    }

    private TextView label(String text, int background, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 24, 24, 24);
        view.setBackgroundColor(background);
        view.setTextColor(color);
        return view;
    }

    private static String name(String adId) {
        return adId != null ? adId : "default";
    }
}
