/*
 * Reads a flat JSON object into a map from keys to string values, logging and returning null when
 * the text does not parse. The two public lookups return null for any argument.
 */
package com.privotec.publishingsdk.monetization.locationmgr;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationMgrServer {
    private static final String TAG = LocationMgrServer.class.getSimpleName();

    /**
     * Each key is read with getString, so every entry of the result comes from a top-level key.
     * The map is pre-sized to the key count so filling it needs no resizing.
     */
    private Map<String, String> parseConfiguration(String jsonString){
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Map<String, String> resultMap = new HashMap<>(jsonObject.length());

            Iterator<String> iterator = jsonObject.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                String value = jsonObject.getString(key);
                resultMap.put(key, value);
            }
            return resultMap;
        } catch (JSONException e) {
            Log.e(TAG,"failed to parse location configuration, exception: " + e.getMessage());
        }
        return null;
    }

    public Map<String, String> getConfiguration(String locationId){
        return null;
    }

    public Map<String, String> getDefaultConfiguration(String jsonString){
        return null;
    }
}
