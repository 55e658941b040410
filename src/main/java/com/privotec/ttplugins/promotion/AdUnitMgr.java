/*
 * Caches AdUnit objects by id and serves them for incoming JSON entries. It re-parses a cached
 * unit in place, and builds a new unit when none is cached or the re-parse fails. Only units that
 * parse successfully are stored.
 */
package com.privotec.ttplugins.promotion;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdUnitMgr {

    private final static String TAG = AdUnitMgr.class.getSimpleName();

    private TTPAppInfo mAppInfo;
    private HashMap<String, AdUnit> mAdUnits;
    private TTPServiceManager.ServiceMap mServiceMap;

    AdUnitMgr() {}

    public AdUnitMgr(TTPAppInfo appInfo, TTPServiceManager.ServiceMap serviceMap) {
        mAppInfo = appInfo;
        mAdUnits = new HashMap<>();
        mServiceMap = serviceMap;
    }

    /**
     * getString throws for a missing id; that case is logged and ends in a null return. When the
     * cached unit fails to re-parse and the new unit fails too, the method returns null and the
     * old entry stays in the map.
     */
    public AdUnit getAdUnitForJson(JSONObject adUnitJson) {
        if (adUnitJson == null) {
            Log.e(TAG, "Could not craete set for adUnit json is null");
            return null;
        }
        String adUnitID = null;
        try {
            adUnitID = adUnitJson.getString(AdUnit.AD_UNIT_ID);
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse adUnitId in given json. exception - " + e.getMessage());
        }

        if(adUnitID == null || adUnitID.isEmpty()) {
            Log.e(TAG, "Could not create ad unit since unitID is nil or empty");
            return null;
        }

        AdUnit adUnit = mAdUnits.get(adUnitID);

        if(adUnit == null || !adUnit.fromJson(adUnitJson)) {
            Log.v(TAG, "adUnit: "+adUnitID+" does not exists, creating new.");
            // A new unit reloads its impression and click counts from SharedPreferences, so the
            // counts carry over to the replacement.
            adUnit = createAdUnit(mAppInfo);
            if(adUnit.fromJson(adUnitJson)) {
                mAdUnits.put(adUnitID, adUnit);
            } else {
                Log.e(TAG, "Failed to create ad unit: " + adUnitID + " json: " + adUnitJson.toString());
                return null;
            }
        } else {
            Log.v(TAG, "adUnit: " + adUnitID+" already exists.");
        }

        return adUnit;
    }

    /**
     * Creates a new ad unit.
     *
     * @return ad unit
     */
    private AdUnit createAdUnit(TTPAppInfo appInfo) {
        return new AdUnit(appInfo, mServiceMap);
    }
}
