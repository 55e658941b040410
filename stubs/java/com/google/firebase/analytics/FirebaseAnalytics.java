// Stand-in for Firebase Analytics (Google's SDK, needs Google's servers): prints each event and user
// property it receives and keeps them, so a run and the tests can read them; the app instance id is
// made once per install and kept in the app's preferences.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class FirebaseAnalytics
{
    private static FirebaseAnalytics sInstance;

    /** Every event logged while collection is on, as "name|{params}", oldest first. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final Map<String, String> userProperties = new ConcurrentHashMap<>();

    private final Context mContext;
    private boolean mCollectionEnabled = true;
    private long mSessionTimeoutMillis;

    private FirebaseAnalytics(Context context)
    {
        mContext = context;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        Context app = context.getApplicationContext();
        FirebaseApp.initializeApp(app);
        if (sInstance == null || sInstance.mContext != app)
        {
            sInstance = new FirebaseAnalytics(app);
        }
        return sInstance;
    }

    /**
     * The timeout is only stored, and nothing here reads it, while Firebase Analytics uses it to
     * end a session after that much inactivity.
     */
    public void setSessionTimeoutDuration(long milliseconds)
    {
        mSessionTimeoutMillis = milliseconds;
    }

    public Task<String> getAppInstanceId()
    {
        SharedPreferences prefs = mContext.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
        String id = prefs.getString("app_instance_id", null);
        if (id == null)
        {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("app_instance_id", id).apply();
        }
        return Tasks.forResult(id);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled)
    {
        // The flag lives only in memory, so it resets with the process, while Firebase Analytics
        // keeps this setting across app launches.
        mCollectionEnabled = enabled;
    }

    public void setUserProperty(String name, String value)
    {
        if (value == null)
        {
            userProperties.remove(name);
        } else
        {
            userProperties.put(name, value);
        }
        System.out.println("FirebaseAnalytics userProperty " + name + "=" + value);
    }

    public void logEvent(String name, Bundle params)
    {
        if (!mCollectionEnabled)
        {
            return;
        }
        Map<String, Object> sorted = new TreeMap<>();
        if (params != null)
        {
            for (String key : params.keySet())
            {
                sorted.put(key, params.get(key));
            }
        }
        String event = name + "|" + new JSONObject(sorted);
        events.add(event);
        System.out.println("FirebaseAnalytics logEvent " + event);
    }
}
