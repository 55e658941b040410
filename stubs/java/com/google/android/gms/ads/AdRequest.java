// Stand-in for the Google Mobile Ads SDK (needs Google's ad servers): an ad request with the extras each mediation adapter gets.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<String, Bundle> mNetworkExtras;

    private AdRequest(Builder builder) {
        mNetworkExtras = new HashMap<>(builder.mNetworkExtras);
    }

    /** The extras for an adapter, or null; the AdMob adapter's "npa" = "1" asks for non-personalized ads. */
    Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        // Public in the SDK; package-private here.
        return mNetworkExtras.get(adapterClass.getName());
    }

    /**
     * The SDK's builder also takes keywords and a content URL; this one takes only network extras.
     */
    public static class Builder {
        private final Map<String, Bundle> mNetworkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            mNetworkExtras.put(adapterClass.getName(), networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
