package com.privotec.ttplugins.ttpcore.common.testmode;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test-mode configuration source that prefers a configuration.json file cached under the app's
 * cache directory and falls back to the parent lookup for each name. The cache is read and parsed
 * only once, in the constructor. isTestMode always reports true.
 */
public class TTPConfigurationTestMode extends TTPConfiguration {

    private JSONObject mCachedConfiguration;
    private static final String TAG = TTPConfigurationTestMode.class.getSimpleName();


    public TTPConfigurationTestMode(TTPAppInfo appInfo) {
        super(appInfo);

        //look for cached configuration
        TTPFileUtils fileUtils = new TTPFileUtils();
        String cachedConfig = fileUtils.getStringFromFile(appInfo.getCacheDir() + "/ttp/configurations/configuration.json");
        // A file that is missing or fails to parse leaves mCachedConfiguration null, so every
        // lookup then falls back to the parent.
        if (cachedConfig != null)
        {
            Log.d(TAG, "found cached configuration - \n" + cachedConfig);
            try {
                mCachedConfiguration = new JSONObject(cachedConfig);
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse cached configuration");
                e.printStackTrace();
            }
        }

    }

    @Override
    public JSONObject getConfiguration(String configName) {

        if (mCachedConfiguration!=null){
            // If the name is present but its value is not a JSON object, the result is an empty
            // object rather than the parent's configuration.
            if (mCachedConfiguration.has(configName)) {
                JSONObject config = mCachedConfiguration.optJSONObject(configName);
                return config != null ? config : new JSONObject();
            }

        }

        // Reached when there is no cache or the cache lacks this name.
        Log.w(TAG, "did not find configuration in cache. Will attempt to use local configuration.");
        return super.getConfiguration(configName);

    }

    @Override
    public boolean isTestMode(){
        return true;
    }


}
