/*
 * Runnable that SwingJavaScriptModule.showBanner runs on the UI thread; it casts the module's
 * context to BaseWebActivity and shows a banner for adId.
 */
package com.syrorex.webapp.javascript;

import base.BaseWebActivity;

class BannerAdTask implements Runnable
{
    public final SwingJavaScriptModule module;
    public final String adId;

    public BannerAdTask(SwingJavaScriptModule module, String adId)
    {
        this.module = module;
        this.adId = adId;
    }

    @Override
    public void run() {
        ((BaseWebActivity)module.context).showBanner(adId);
    }
}
