/*
 * Runnable that SwingJavaScriptModule.showRewardInterstitial runs on the UI thread; it casts the
 * module's context to BaseWebActivity and shows the reward interstitial for adId.
 */
package com.syrorex.webapp.javascript;

import base.BaseWebActivity;

class InterstitialAdTask implements Runnable
{
    public final SwingJavaScriptModule module;
    public final String adId;

    public InterstitialAdTask(SwingJavaScriptModule module, String adId)
    {
        this.module = module;
        this.adId = adId;
    }

    @Override
    public void run() {
        ((BaseWebActivity)module.context).showRewardInterstitial(adId);
    }
}
