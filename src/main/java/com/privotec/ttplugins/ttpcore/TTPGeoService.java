/*
 * Fetches the country code on each connectToGEOServer call and pushes it to every registered
 * module. getGeo then returns the override location if one is set, otherwise the last fetched
 * code. The URL comes from TTPServiceManager's global configuration and the download from
 * TTPHttpConnectorFactory, both looked up in the service map on each call. A missing URL, a null
 * response or bad JSON leaves the previous code in place and notifies nobody.
 */
package com.privotec.ttplugins.ttpcore;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.interfaces.GeoService;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.TTPGeoServiceDelegate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the geo server (global "geoServerUrl", answering {"countryCode":"XX"}) for the user's
 * country and tells the registered modules.
 */
public class TTPGeoService implements GeoService
{
    private static final String TAG = TTPGeoService.class.getSimpleName();
    private final TTPServiceManager.ServiceMap mServiceMap;
    private final List<TTPGeoServiceDelegate> mModules = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so getGeo on any thread sees the value the fetching thread wrote; null until the
     * first good answer.
     */
    private volatile String mGeo;
    private volatile String mAlwaysReturnedLocation;

    public TTPGeoService(TTPServiceManager.ServiceMap serviceMap)
    {
        mServiceMap = serviceMap;
    }

    /**
     * Blocking: call it off the UI thread.
     */
    @Override
    public void connectToGEOServer()
    {
        TTPServiceManager serviceManager = mServiceMap.getService(TTPServiceManager.class);
        // The default of null turns a missing key into a skipped fetch instead of a request to an
        // empty URL.
        String url = serviceManager.getGlobalConfiguration().optString("geoServerUrl", null);
        if (url == null)
        {
            Log.d(TAG, "connectToGEOServer:: no geoServerUrl configured");
            return;
        }
        TTPHttpConnectorFactory connectorFactory = mServiceMap.getService(TTPHttpConnectorFactory.class);
        String response = connectorFactory.createHttpConnector().startDownload(url);
        if (response == null)
        {
            Log.e(TAG, "connectToGEOServer:: no answer from " + url);
            return;
        }
        try
        {
            // getString throws when "countryCode" is missing, so valid JSON without that key is
            // rejected the same way as malformed text.
            mGeo = new JSONObject(response).getString("countryCode");
        } catch (JSONException e)
        {
            Log.e(TAG, "connectToGEOServer:: bad answer " + response);
            return;
        }
        for (TTPGeoServiceDelegate module : mModules)
        {
            // Modules receive getGeo(), so an override set beforehand wins over the code just
            // fetched; they are called in registration order on the fetching thread.
            module.onGeoFetched(getGeo());
        }
    }

    @Override
    public String getGeo()
    {
        return mAlwaysReturnedLocation != null ? mAlwaysReturnedLocation : mGeo;
    }

    @Override
    public void setAlwaysReturnedLocation(String location)
    {
        mAlwaysReturnedLocation = location;
    }

    @Override
    public void clearAlwaysReturnedLocation()
    {
        mAlwaysReturnedLocation = null;
    }

    @Override
    public void registerModule(TTPGeoServiceDelegate module)
    {
        mModules.add(module);
    }
}
