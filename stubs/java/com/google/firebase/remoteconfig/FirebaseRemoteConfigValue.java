// Stand-in for a Firebase Remote Config value (Google's SDK): a string with its source, read as the
// type the caller asks for; a string that is not of that type throws.
package com.google.firebase.remoteconfig;

import java.util.regex.Pattern;

/**
 * Unlike Firebase, where FirebaseRemoteConfigValue is an interface, this stub is a concrete class
 * built from a string and a source, and it has no asByteArray.
 */
public class FirebaseRemoteConfigValue
{
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private final String mValue;
    private final int mSource;

    FirebaseRemoteConfigValue(String value, int source)
    {
        mValue = value;
        mSource = source;
    }

    public String asString()
    {
        return mSource == FirebaseRemoteConfig.VALUE_SOURCE_STATIC ? "" : mValue;
    }

    public boolean asBoolean()
    {
        if (mSource == FirebaseRemoteConfig.VALUE_SOURCE_STATIC)
        {
            return false;
        }
        if (TRUE.matcher(mValue).matches())
        {
            return true;
        }
        if (FALSE.matcher(mValue).matches())
        {
            return false;
        }
        throw new IllegalArgumentException("[Value: " + mValue + "] cannot be interpreted as a boolean.");
    }

    public long asLong()
    {
        if (mSource == FirebaseRemoteConfig.VALUE_SOURCE_STATIC)
        {
            return 0L;
        }
        try
        {
            return Long.valueOf(mValue.trim());
        } catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("[Value: " + mValue + "] cannot be converted to a long.", e);
        }
    }

    public double asDouble()
    {
        if (mSource == FirebaseRemoteConfig.VALUE_SOURCE_STATIC)
        {
            return 0D;
        }
        try
        {
            return Double.valueOf(mValue.trim());
        } catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("[Value: " + mValue + "] cannot be converted to a double.", e);
        }
    }

    public int getSource()
    {
        return mSource;
    }
}
