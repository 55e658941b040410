/*
 * Declares the no-ads purchase state with a getter, a setter and listener registration, plus one
 * call that takes purchase JSON, price, SKU and SKU details for validation and reporting.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;

public interface Billing {
    boolean isNoAdsItemPurchased();

    void setNoAdsItemPurchased(boolean purchased);

    void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased noAdsItemPurchasedListener);

    void validateReceiptAndReport(String json, String price, String sku, String skuDetails);
}
