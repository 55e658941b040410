// Stand-in for the Google Mobile Ads SDK (needs Google's ad servers): the answer to one load, with the adapters asked and the one that filled.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.List;

public class ResponseInfo {
    private final String mResponseId;
    private final List<AdapterResponseInfo> mAdapterResponses;
    private final AdapterResponseInfo mLoadedAdapterResponseInfo;
    private final Bundle mResponseExtras;

    public ResponseInfo(String responseId, List<AdapterResponseInfo> adapterResponses, AdapterResponseInfo loadedAdapterResponseInfo, Bundle responseExtras) {
        mResponseId = responseId;
        mAdapterResponses = adapterResponses;
        mLoadedAdapterResponseInfo = loadedAdapterResponseInfo;
        mResponseExtras = responseExtras;
    }

    public String getResponseId() {
        return mResponseId;
    }

    /** The adapter class that filled, or null when none did. */
    public String getMediationAdapterClassName() {
        return mLoadedAdapterResponseInfo != null ? mLoadedAdapterResponseInfo.getAdapterClassName() : null;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return mAdapterResponses;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return mLoadedAdapterResponseInfo;
    }

    public Bundle getResponseExtras() {
        return mResponseExtras;
    }
}
