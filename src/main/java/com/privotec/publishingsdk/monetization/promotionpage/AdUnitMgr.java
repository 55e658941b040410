/*
 * Keeps one AdUnit per ad unit id and turns incoming JSON into units. An existing unit is reused
 * when it re-parses the new JSON successfully. Otherwise a new unit is built: an AdUnitIAP when a
 * productId or itemId is present, else a plain AdUnit. A new unit is cached only after its
 * fromJson succeeds.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.InAppDelegate;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdUnitMgr {
    protected static final String TAG = AdUnitMgr.class.getSimpleName();

    protected HashMap<String, AdUnit>       mAdUnits;
    protected PublishingSDKAppInfo       mAppInfo;
    protected InAppDelegate mInAppDelegate;

    @SuppressWarnings("unused")
    protected AdUnitMgr(){

    }

    public AdUnitMgr(PublishingSDKAppInfo appInfo, InAppDelegate inAppDelegate){
        mAppInfo = appInfo;
        mAdUnits = new HashMap<>();
        mInAppDelegate = inAppDelegate;
    }

    public AdUnit getAdUnitForJson(JSONObject jsonObject){
        if (jsonObject == null){
            Log.e(TAG, "Could not craete set for adUnit json is null");
            return null;
        }

        String adUnitId = null;
        try {
            // getString throws when the key is missing, leaving the id null so the method returns
            // null below.
            adUnitId = jsonObject.getString("adUnitId");
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse adUnitId in given json. exception - " + e.getMessage());
        }
        if (adUnitId == null || adUnitId.isEmpty()){
            Log.e(TAG, "Could not create ad unit since unitID is nil or empty");
            return null;
        }

        AdUnit adUnit = mAdUnits.get(adUnitId);
        // Reuse keeps the existing unit's class, even if the new JSON would now choose the other
        // type. If the refresh fails, a fresh unit is built instead.
        if (adUnit != null && adUnit.fromJson(jsonObject)){
            Log.v(TAG, "adUnit: " + adUnitId + " already exists.");
            return adUnit;
        }

        Log.v(TAG, "adUnit: " + adUnitId + " does not exists, creating new.");

        String productId = null;
        if (jsonObject.has(AdUnitIAP.AD_UNIT_PRODUCT_ID) && !jsonObject.isNull(AdUnitIAP.AD_UNIT_PRODUCT_ID))
            try {
                productId = jsonObject.getString(AdUnitIAP.AD_UNIT_PRODUCT_ID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        String itemId = null;
        if (jsonObject.has(AdUnitIAP.AD_UNIT_ITEM_ID) && !jsonObject.isNull(AdUnitIAP.AD_UNIT_ITEM_ID))
            try {
                itemId = jsonObject.getString(AdUnitIAP.AD_UNIT_ITEM_ID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        // The isNull checks above already exclude JSON null, so any non-null string here, even an
        // empty one, selects the in-app type.
        if ((productId != null && productId != JSONObject.NULL) ||
                (itemId != null && itemId != JSONObject.NULL)) {
            adUnit = createAdUnitIAP(mAppInfo, mInAppDelegate);
        } else {
            adUnit = createAdUnit(mAppInfo);
        }

        // On failure the map is left as it was, so an older entry with this id stays cached.
        if (!adUnit.fromJson(jsonObject)){
            Log.e(TAG, "Failed to create ad unit: " + adUnitId + " json: " + jsonObject.toString());
            return null;
        }

        // Replaces any earlier unit stored under the same id.
        mAdUnits.put(adUnitId, adUnit);
        return adUnit;
    }

    /**
     * Factory hooks let subclasses substitute their own ad unit types.
     */
    protected AdUnit createAdUnit(PublishingSDKAppInfo appInfo){
        return new AdUnit(appInfo);
    }

    protected AdUnitIAP createAdUnitIAP(PublishingSDKAppInfo appInfo, InAppDelegate inAppDelegate){
        return new AdUnitIAP(appInfo, inAppDelegate);
    }

}
