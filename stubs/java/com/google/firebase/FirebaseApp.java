// Stand-in for Firebase's app (Google's SDK, needs Google's servers): the default app is set up from
// the resources the google-services build step writes (google_app_id, project_id), on the first call
// that hands it a Context (the real SDK does this at process start); one app per Application.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp
{
    private static FirebaseApp sDefault;

    private final Context mContext;
    private final String mAppId;
    private final String mProjectId;

    private FirebaseApp(Context context, String appId, String projectId)
    {
        mContext = context;
        mAppId = appId;
        mProjectId = projectId;
    }

    /** The default app, or null when the resources name no google_app_id. */
    public static synchronized FirebaseApp initializeApp(Context context)
    {
        Context app = context.getApplicationContext();
        if (sDefault == null || sDefault.mContext != app)
        {
            String appId = resourceString(app, "google_app_id");
            sDefault = appId == null ? null : new FirebaseApp(app, appId, resourceString(app, "project_id"));
        }
        return sDefault;
    }

    public static List<FirebaseApp> getApps(Context context)
    {
        List<FirebaseApp> apps = new ArrayList<>();
        // Calling this sets up the default app as a side effect, while Firebase's getApps only
        // lists the apps already initialized.
        FirebaseApp app = initializeApp(context);
        if (app != null)
        {
            apps.add(app);
        }
        return apps;
    }

    public static synchronized FirebaseApp getInstance()
    {
        if (sDefault == null)
        {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return sDefault;
    }

    public Context getApplicationContext()
    {
        return mContext;
    }

    public String getAppId()
    {
        return mAppId;
    }

    public String getProjectId()
    {
        return mProjectId;
    }

    private static String resourceString(Context context, String name)
    {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
