/*
 * Runnable that SwingJavaScriptModule.showInitAd runs on the UI thread; it casts the module's
 * context to BaseWebActivity and calls showInitAd with adId, which may be null.
 */
package com.syrorex.webapp.javascript;

import base.BaseWebActivity;

class InitAdTask implements Runnable
{
    public final SwingJavaScriptModule module;
    public final String adId;

    public InitAdTask(SwingJavaScriptModule module, String adId)
    {
        this.module = module;
        this.adId = adId;
    }

    @Override
    public void run()
    {
        ((BaseWebActivity)this.module.context).showInitAd(adId);
    }
}
