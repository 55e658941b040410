// Stand-in for Firebase Remote Config's settings (Google's SDK): the fetch timeout and the minimum
// time between two fetches that reach the server.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings
{
    final long mMinimumFetchIntervalInSeconds;
    final long mFetchTimeoutInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder)
    {
        mMinimumFetchIntervalInSeconds = builder.mMinimumFetchInterval;
        mFetchTimeoutInSeconds = builder.mFetchTimeout;
    }

    public static class Builder
    {
        private long mMinimumFetchInterval = 12 * 60 * 60;
        private long mFetchTimeout = 60;

        public Builder setMinimumFetchIntervalInSeconds(long seconds)
        {
            mMinimumFetchInterval = seconds;
            return this;
        }

        /**
         * Any value is accepted, while Firebase Remote Config throws IllegalArgumentException for
         * a negative timeout.
         */
        public Builder setFetchTimeoutInSeconds(long seconds)
        {
            mFetchTimeout = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build()
        {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
