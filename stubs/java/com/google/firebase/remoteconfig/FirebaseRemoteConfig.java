// Stand-in for Firebase Remote Config (Google's SDK, needs Google's servers): serves the defaults the
// app sets and, once fetched and activated, the values the project's config server holds, fetched
// over https from firebaseremoteconfig.googleapis.com (here the stand-in server, through the test
// hosts file). One instance per app.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class FirebaseRemoteConfig
{
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static final String FETCH_URL = "https://firebaseremoteconfig.googleapis.com/v1/projects/%s/namespaces/firebase:fetch";
    private static FirebaseRemoteConfig sInstance;

    private final FirebaseApp mApp;
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private FirebaseRemoteConfigSettings mSettings = new FirebaseRemoteConfigSettings.Builder().build();
    private final Map<String, String> mDefaults = new HashMap<>();
    /**
     * Activated values live only in memory, so each process starts with the defaults alone, while
     * Firebase Remote Config keeps activated values on disk across launches.
     */
    private Map<String, String> mActivated = new HashMap<>();
    private Map<String, String> mFetched;
    private long mLastFetchMillis;

    private FirebaseRemoteConfig(FirebaseApp app)
    {
        mApp = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance()
    {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.mApp != app)
        {
            sInstance = new FirebaseRemoteConfig(app);
        }
        return sInstance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings)
    {
        mSettings = settings;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults)
    {
        mDefaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet())
        {
            mDefaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    /** Fetches (unless the last fetch is newer than the minimum interval) and activates; true when values changed. */
    public Task<Boolean> fetchAndActivate()
    {
        return Tasks.call(mExecutor, () -> {
            Map<String, String> fetched;
            synchronized (this)
            {
                fetched = mFetched;
                // Throttled calls reuse the cached fetch, as the SDK does, but the cache is per
                // process, so the first call after a restart always goes to the server.
                if (fetched != null && System.currentTimeMillis() - mLastFetchMillis < mSettings.mMinimumFetchIntervalInSeconds * 1000)
                {
                    return activate(fetched);
                }
            }
            fetched = fetch();
            synchronized (this)
            {
                mFetched = fetched;
                mLastFetchMillis = System.currentTimeMillis();
                return activate(fetched);
            }
        });
    }

    private boolean activate(Map<String, String> fetched)
    {
        boolean changed = !fetched.equals(mActivated);
        mActivated = new HashMap<>(fetched);
        return changed;
    }

    private Map<String, String> fetch() throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(String.format(FETCH_URL, mApp.getProjectId())).openConnection();
        int timeout = (int) (mSettings.mFetchTimeoutInSeconds * 1000);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream())
        {
            // The body carries only the app id, while the SDK's fetch request also sends the app
            // instance id, device details and an API key header.
            out.write(new JSONObject().put("appId", mApp.getAppId()).toString().getBytes(StandardCharsets.UTF_8));
        } catch (org.json.JSONException e)
        {
            throw new IOException(e);
        }
        if (connection.getResponseCode() != 200)
        {
            // A failed fetch fails the task with an IOException, while Firebase Remote Config
            // fails it with its own FirebaseRemoteConfig exception types.
            throw new IOException("fetch failed: HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream())
        {
            JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Map<String, String> values = new HashMap<>();
            JSONObject entries = reply.optJSONObject("entries");
            if (entries != null)
            {
                for (Iterator<String> keys = entries.keys(); keys.hasNext(); )
                {
                    String key = keys.next();
                    values.put(key, entries.getString(key));
                }
            }
            return values;
        } catch (org.json.JSONException e)
        {
            throw new IOException(e);
        }
    }

    public synchronized Set<String> getKeysByPrefix(String prefix)
    {
        Set<String> keys = new TreeSet<>();
        for (String key : getAll().keySet())
        {
            if (key.startsWith(prefix))
            {
                keys.add(key);
            }
        }
        return keys;
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key)
    {
        if (mActivated.containsKey(key))
        {
            return new FirebaseRemoteConfigValue(mActivated.get(key), VALUE_SOURCE_REMOTE);
        }
        if (mDefaults.containsKey(key))
        {
            return new FirebaseRemoteConfigValue(mDefaults.get(key), VALUE_SOURCE_DEFAULT);
        }
        return new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC);
    }

    public synchronized String getString(String key)
    {
        return getValue(key).asString();
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll()
    {
        Set<String> keys = new TreeSet<>(mDefaults.keySet());
        keys.addAll(mActivated.keySet());
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (String key : keys)
        {
            all.put(key, getValue(key));
        }
        return all;
    }
}
