// Stand-in for the Google Mobile Ads SDK (needs Google's ad servers): how one mediation adapter answered a load.
package com.google.android.gms.ads;

/**
 * No getAdError or getCredentials here, unlike the SDK's class.
 */
public class AdapterResponseInfo {
    private final String mAdapterClassName;
    private final long mLatencyMillis;
    private final String mAdSourceName;
    private final String mAdSourceInstanceId;

    public AdapterResponseInfo(String adapterClassName, long latencyMillis, String adSourceName, String adSourceInstanceId) {
        mAdapterClassName = adapterClassName;
        mLatencyMillis = latencyMillis;
        mAdSourceName = adSourceName;
        mAdSourceInstanceId = adSourceInstanceId;
    }

    public String getAdapterClassName() {
        return mAdapterClassName;
    }

    public long getLatencyMillis() {
        return mLatencyMillis;
    }

    public String getAdSourceName() {
        return mAdSourceName;
    }

    public String getAdSourceInstanceId() {
        return mAdSourceInstanceId;
    }
}
