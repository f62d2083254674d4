/*
 * Runnable that SwingJavaScriptModule.showRewardAd runs on the UI thread; it casts the module's
 * context to BaseWebActivity and forwards adId to showRewardAds.
 */
package com.syrorex.webapp.javascript;

import base.BaseWebActivity;

class RewardAdsTask implements Runnable
{
    public final SwingJavaScriptModule module;
    public final String adId;

    public RewardAdsTask(SwingJavaScriptModule module, String adId)
    {
        this.module = module;
        this.adId = adId;
    }

    @Override
    public void run()
    {
        ((BaseWebActivity)module.context).showRewardAds(adId);
    }
}
