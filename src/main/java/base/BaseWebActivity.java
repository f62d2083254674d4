/*
 * Base activity that gives subclasses ad calls: show and close a banner, plus three full-screen
 * kinds that differ only in the label they pass. Every call goes to the ads object built with this
 * activity.
 */
package base;

import android.app.Activity;

import ads.AdStandIn;

// The screen's ads; no ad network is part of this app, they go through the stand-in in stubs/
public class BaseWebActivity extends Activity {
    /**
     * Built during field initialisation, so it exists before onCreate runs.
     */
    private final AdStandIn ads = new AdStandIn(this);

    public void showBanner(String adId) {
        ads.showBanner(adId);
    }

    public void closeBanner() {
        ads.closeBanner();
    }

    public void showInitAd(String adId) {
        ads.showFullScreen("Init ad", adId);
    }

    public void showRewardInterstitial(String adId) {
        ads.showFullScreen("Reward interstitial", adId);
    }

    public void showRewardAds(String adId) {
        ads.showFullScreen("Reward ad", adId);
    }
}
