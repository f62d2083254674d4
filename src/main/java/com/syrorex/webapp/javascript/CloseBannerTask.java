/*
 * Runnable that SwingJavaScriptModule.closeBanner runs on the UI thread; it casts the module's
 * context to BaseWebActivity and closes its banner.
 */
package com.syrorex.webapp.javascript;

import base.BaseWebActivity;

class CloseBannerTask implements Runnable
{
    public final SwingJavaScriptModule module;

    public CloseBannerTask(SwingJavaScriptModule module)
    {
        this.module = module;
    }

    @Override
    public void run() {
        ((BaseWebActivity)module.context).closeBanner();
    }
}
