/*
 * Ad unit that offers an in-app purchase: either a store product id, or an item id with an amount
 * and a currency id. Its content rule replaces the bundle-id or url check, and validity and price
 * text come from the InAppDelegate. isValid and the product path of the skin query need the
 * two-argument constructor, since the delegate is otherwise null.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.InAppDelegate;

public class AdUnitIAP extends AdUnit{

    public static final String   AD_UNIT_ITEM_ID = "itemId";
    public static final String   AD_UNIT_PRODUCT_ID = "productId";
    public static final String   AD_UNIT_AMOUNT = "amount";
    public static final String   AD_UNIT_CURRENCY_ID = "currencyId";

    protected String             mItemId;
    protected String             mProductId;
    protected int                mAmount;
    protected String             mCurrencyId;
    protected InAppDelegate     mInAppDelegate;

    public AdUnitIAP(PublishingSDKAppInfo appInfo) {
        super(appInfo);
    }

    public AdUnitIAP(PublishingSDKAppInfo appInfo, InAppDelegate inAppDelegate) {
        super(appInfo);
        mInAppDelegate = inAppDelegate;
    }

    @Override
    protected boolean selectiveConfigure(ConfigurationFetcherHelper contentJsonHelper) {
        mProductId = contentJsonHelper.getString(AD_UNIT_PRODUCT_ID);
        if (mProductId != null)
            return true;

        mItemId = contentJsonHelper.getString(AD_UNIT_ITEM_ID);
        if (mItemId == null){
            Log.e(AdUnitIAP.class.getSimpleName(), "Ad Unit - " + mAdUnitId + " in purchaseCampaign has no productId/itemId. Will not display adUnit.");
            return false;
        }

        // -1 marks a missing amount, so an explicit amount of -1 is rejected as well.
        mAmount = contentJsonHelper.getInt(AD_UNIT_AMOUNT, -1);
        if (mAmount == -1){
            Log.e(AdUnitIAP.class.getSimpleName(), "Ad Unit - " + mAdUnitId + " is an in app item but does not have a price amount. Will not display adUnit.");
            return false;
        }

        mCurrencyId = contentJsonHelper.getString(AD_UNIT_CURRENCY_ID);
        if (mCurrencyId == null){
            Log.e(AdUnitIAP.class.getSimpleName(), "Ad Unit - " + mAdUnitId + " is an in app item but does not have a price currency id. Will not display adUnit.");
            return false;
        }

        return true;
    }

    public int getAmount() {
        return mAmount;
    }

    public String getCurrencyId() {
        return mCurrencyId;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getProductId() {
        return mProductId;
    }

    @Override
    public boolean isValid(){
        if (mProductId != null)
            return mInAppDelegate.isReadyForSale(getProductId());

        return mInAppDelegate.isReadyForSale(mItemId, mAmount, mCurrencyId);
    }

    @Override
    public Pair<String,String> getAdUnitSkinQueryInfo(){
        if (mProductId != null) {
            String price = mInAppDelegate.getPriceString(mProductId);
            if (price == null || price.isEmpty()) {
                Log.e(TAG, "item is store item but getPriceString has not returned a valid string. Will not include ad unit in skin query. productId - " + mProductId);
                return null;
            }else
                return new Pair<>(mProductId, mInAppDelegate.getPriceString(mProductId));
        }else
            return new Pair<>(mItemId, String.valueOf(mAmount));
    }

}
