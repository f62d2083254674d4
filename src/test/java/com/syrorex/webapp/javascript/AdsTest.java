/*
 * Checks that ad bridge calls show placeholders naming the ad id. Banners go into the screen's
 * content view, while init, reward-interstitial and reward ads each open a showing dialog.
 * showBanner with no id names "default".
 */
package com.syrorex.webapp.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import com.syrorex.webapp.LaunchedApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AdsTest extends LaunchedApp {
    @Test
    public void adCallsShowTheirPlaceholdersWithTheAdId() {
        View screen = activity.findViewById(android.R.id.content);
        bridge.showBanner("b1");
        assertTrue(shadowOf(screen).innerText().contains("Banner ad: b1"));
        bridge.closeBanner();
        // closeBanner must remove the banner view from the screen, not just hide its text.
        assertFalse(shadowOf(screen).innerText().contains("Banner ad"));
        bridge.showBanner();
        assertTrue(shadowOf(screen).innerText().contains("Banner ad: default"));

        bridge.showInitAd("i1");
        assertEquals("Init ad: i1", placeholder());
        bridge.showRewardInterstitial("r1");
        assertEquals("Reward interstitial: r1", placeholder());
        bridge.showRewardAd("r2");
        assertEquals("Reward ad: r2", placeholder());
    }

    private String placeholder() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's text also holds the Close button's label, which is dropped so only the kind
        // and id remain.
        return shadowOf(dialog.getWindow().getDecorView()).innerText().replace(" Close", "").trim();
    }
}
