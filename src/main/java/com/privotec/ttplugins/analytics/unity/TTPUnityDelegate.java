/*
 * Forwards analytics remote-value callbacks to Unity by turning each result into a string payload
 * and handing it, with a callback name, to the messenger given at construction. Null results
 * become a default payload before sending.
 */
package com.privotec.ttplugins.analytics.unity;

import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPUnityDelegate implements Analytics.RemoteValueReadyListener,  Analytics.RemoteDictionaryRequestListener, Analytics.RemoteValueRequestListener {

    private TTPUnityMessenger mUnityMessenger = null;

    /**
     * Every callback except onGotRemoteData sends through this messenger without a null check.
     */
    public TTPUnityDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }

    @Override
    public void onRemoteValueProviderReady(boolean success) {

        JSONObject params = new JSONObject();
        // If put throws, the exception is only printed and an empty object "{}" is sent.
        try {
            params.put("ready", success);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mUnityMessenger.unitySendMessage("onRemoteValueProviderReady", params.toString());
    }

    @Override
    public void onRemoteFetchCompleted(boolean success) {
        JSONObject params = new JSONObject();
        try {
            params.put("fetchSucceeded", success);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mUnityMessenger.unitySendMessage("onRemoteFetchCompleted", params.toString());
    }

    @Override
    public void onGotRemoteData(JSONObject data) {

    }

    @Override
    public void oValueFetchComplete(String value) {
        // A null value is sent as an empty string.
        value = value == null ? "" : value;
        mUnityMessenger.unitySendMessage("onRequestValueComplete", value);
    }

    @Override
    public void onDictionaryFetchComplete(JSONObject object) {
        // A null dictionary is sent as an empty JSON object.
        String json = object != null ? object.toString() : "{}";
        mUnityMessenger.unitySendMessage("onRequestValueDictionaryComplete", json);
    }

    public void onGeoReady(String geo) {

        geo = geo == null ? "NONE" : geo;

        // For example, "US" gives { "geo" : "US" }, and null gives "NONE" as the geo value.
        String data = "{ \"geo\" : \"" + geo + "\" }";

        mUnityMessenger.unitySendMessage("OnGotGeoCode", data);

    }
}
