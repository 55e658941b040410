// Stand-in for Firebase Installations (Google's SDK, needs Google's servers): the installation id
// is made once per install and kept in the app's preferences.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.nio.ByteBuffer;
import java.util.UUID;

public class FirebaseInstallations
{
    private final FirebaseApp mApp;

    private FirebaseInstallations(FirebaseApp app)
    {
        mApp = app;
    }

    public static FirebaseInstallations getInstance()
    {
        return new FirebaseInstallations(FirebaseApp.getInstance());
    }

    /**
     * The id is made and kept only on the device, while Firebase Installations also registers it
     * with Google's servers.
     */
    public Task<String> getId()
    {
        SharedPreferences prefs = mApp.getApplicationContext().getSharedPreferences("firebase_installations", Context.MODE_PRIVATE);
        String id = prefs.getString("fid", null);
        if (id == null)
        {
            // 22 URL-safe characters from 128 random bits, as installation ids are.
            UUID uuid = UUID.randomUUID();
            byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
            id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING).substring(0, 22);
            prefs.edit().putString("fid", id).apply();
        }
        return Tasks.forResult(id);
    }
}
