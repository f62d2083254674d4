/*
 * The three purchase calls the page can make; InAppModuleHelper answers them.
 */
package com.syrorex.webapp.javascript;

public interface InAppModuleInterface {
    void restorePurchases(String data);

    void subscribe(String productId);

    void buy(String productId, String type);
}
