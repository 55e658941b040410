/*
 * Loads named JSON configuration files bundled in the app's assets under ttp/configurations, using
 * the activity held by the supplied app-info object.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPConfiguration {
    private static final String TAG = TTPConfiguration.class.getSimpleName();
    protected static final String CONFIGURATION_PATH = "ttp/configurations";
    public static final String GLOBAL_CONFIG_KEY_DEBUG_MODE = "debug";

    /* util vars */
    private TTPAppInfo mAppInfo;

    public TTPConfiguration(TTPAppInfo appInfo) {
        this.mAppInfo = appInfo;
    }

    /* debug mode configuration */
    public boolean isTestMode() {
        return false;
    }

    /**
     * Example: name "ads" reads the asset "ttp/configurations/ads.json". The method never returns
     * null: a missing file, an unreadable stream, invalid JSON, an unresolvable package or a null
     * string each yield an empty JSONObject.
     */
    public JSONObject getConfiguration(String name) {
        String configString;

        try {
            // If the app's own package can't be resolved, NameNotFoundException leads to the
            // empty-object return below.
            mAppInfo.getActivity().createPackageContext(mAppInfo.getActivity().getPackageName(), 0);
            InputStream json = TTPFileUtils.getAssetManager(mAppInfo.getActivity()).open(new StringBuilder().append(CONFIGURATION_PATH).append("/").append(name).append(".json").toString());
            configString = new TTPFileUtils().convertStreamToString(json);

            if (configString != null) {
                return new JSONObject(configString);
            }
        } catch (IOException e) {
            Log.e(TAG, "start: failed to get InputStrem for psdk.json (is the file missing from assets?), exception: " + e.getMessage());
            return new JSONObject();
        } catch (JSONException e) {
            Log.e(TAG, "start: failed to get InputStrem for psdk.json (is the file missing from assets?), exception: " + e.getMessage());
            return new JSONObject();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "start: failed to create Asset Manager for psdk.json (is the file missing from assets?), exception: " + e.getMessage());
            return new JSONObject();
        }

        return new JSONObject();
    }
}
