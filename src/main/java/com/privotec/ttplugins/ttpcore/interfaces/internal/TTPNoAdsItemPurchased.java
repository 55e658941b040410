/*
 * Internal callback for a no-ads item purchase, with a flag saying whether it was restored.
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

public interface TTPNoAdsItemPurchased {

    public void noAdsPurchased(boolean restore);
}
