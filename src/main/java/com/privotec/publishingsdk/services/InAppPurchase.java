/*
 * Keeps an in-memory catalogue of products by name, each with a price and a purchased flag.
 * Lookups of unknown or null keys log an error and return false or null. Adding a product also
 * notifies the promotion page obtained from ServiceManager.
 */
package com.privotec.publishingsdk.services;

import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;

import java.util.HashMap;
import java.util.Map;

public class InAppPurchase {

    private static final String TAG = InAppPurchase.class.getSimpleName();

    /**
     * Keyed by product name; adding the same name again replaces its price and purchased flag.
     */
    private final Map<String, ProductData> mProductMap = new HashMap<String, ProductData>();

    /**
     *  Public API
     */

    public void addProduct(String productName, String price, boolean isPurchased){
        mProductMap.put(productName, new ProductData(price, isPurchased));
        // The promotion page must implement InAppPurchaseUpdatedInternal, or this cast throws
        // after the product has already been stored.
        InAppPurchaseUpdatedInternal promotionPage = (InAppPurchaseUpdatedInternal)ServiceManager.instance().getPromotionPage();
        promotionPage.inAppPurchaseUpdated();
    }

    public void itemPurchased(String itemKey) {
        if (itemKey != null && mProductMap.keySet().contains(itemKey)){
            mProductMap.get(itemKey).setIsPurchased(true);
        }
        else {
            Log.e(TAG, "itemPurchased: did not find item - " + itemKey);
        }
    }

    /**
     * True only for a known item that is not yet purchased; unknown items count as unavailable.
     */
    public boolean isItemAvailable(String itemKey) {
        boolean retVal = false;
        if (itemKey != null && mProductMap.keySet().contains(itemKey)){
            retVal = !mProductMap.get(itemKey).isPurchased();
        }
        else{
            Log.e(TAG, "isItemPurchased: did not find item - " + itemKey);
        }
        return retVal;
    }

    /**
     * Does nothing here and is overridden in subclasses.
     */
    public void purchaseCampaignCompleteTransaction(boolean success)
    {
    }

    public String getPrice(String itemKey) {
        String retVal = null;
        if (itemKey != null && mProductMap.keySet().contains(itemKey)){
            retVal = mProductMap.get(itemKey).getPrice();
        }
        else{
            Log.e(TAG, "getPrice: did not find item - " + itemKey);
        }

        return retVal;
    }
}
