/*
 * Wraps the app's private SharedPreferences file, named after the package, with typed get and set
 * pairs by key. Each setter queues its change with apply and returns true, so true means queued,
 * not written to disk. Each getter returns the caller's default when the key is absent. If mPrefs
 * is null, setters, hasKey and delete return false and getters fall back to their default.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class TTPLocalStorage
{
    final SharedPreferences mPrefs;

    /**
     * The file name comes from the package name, so every instance in the app shares one store.
     */
    public TTPLocalStorage(Activity activity)
    {
        final String packageName = activity.getPackageName();
        mPrefs = activity.getSharedPreferences(packageName, Context.MODE_PRIVATE);
    }

    public boolean setString(String key, String value)
    {
        if (mPrefs == null) {
            return false;
        }

        mPrefs.edit().putString(key, value).apply();
        return true;
    }

    public String getString(String key)
    {
        if (mPrefs == null) {
            return null;
        }

        // Missing keys yield null rather than an empty string.
        return mPrefs.getString(key, null);
    }

    public boolean setBoolean(String key, boolean value)
    {
        if (mPrefs == null) {
            return false;
        }

        mPrefs.edit().putBoolean(key, value).apply();
        return true;
    }

    public boolean getBoolean(String key, boolean _default)
    {
        if(mPrefs == null) {
            return _default;
        }

        // Reading a key with a getter of a different type than it was stored with throws
        // ClassCastException from SharedPreferences.
        return mPrefs.getBoolean(key, _default);
    }

    public boolean setLong(String key, long value)
    {
        if (mPrefs == null) {
            return false;
        }

        mPrefs.edit().putLong(key, value).apply();
        return true;
    }

    public long getLong(String key, long _default)
    {
        if(mPrefs == null) {
            return _default;
        }

        return mPrefs.getLong(key, _default);
    }


    public boolean setFloat(String key, float value)
    {
        if (mPrefs == null) {
            return false;
        }

        mPrefs.edit().putFloat(key, value).apply();
        return true;
    }

    public float getFloat(String key, float _default)
    {
        if(mPrefs == null) {
            return _default;
        }

        return mPrefs.getFloat(key, _default);
    }


    public boolean setInt(String key, int value)
    {
        if (mPrefs == null) {
            return false;
        }

        mPrefs.edit().putInt(key, value).apply();
        return true;
    }

    public int getInt(String key, int _default)
    {
        if(mPrefs == null){
            return _default;
        }

        return mPrefs.getInt(key, _default);
    }


    public boolean hasKey(String key)
    {
        if (mPrefs == null){
            return false;
        }

        return mPrefs.contains(key);
    }


    public boolean delete(String key)
    {
        if (mPrefs == null){
            return false;
        }

        // Returns true even when the key did not exist.
        mPrefs.edit().remove(key).apply();
        return true;
    }

    public Set<String> getStringSet(String key)
    {
        if (mPrefs != null) {
            // A missing key, like a null mPrefs, gives a fresh empty HashSet.
            return mPrefs.getStringSet(key, new HashSet<String>());
        }

        return new HashSet<String>();
    }

    public boolean setStringSet(String key, Set<String> array)
    {
        if (mPrefs == null){
            return false;
        }

        // Storing the same key again replaces the whole set.
        mPrefs.edit().putStringSet(key, array).apply();
        return true;
    }
}
