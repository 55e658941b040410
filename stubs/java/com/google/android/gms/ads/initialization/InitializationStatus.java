// Stand-in for the Google Mobile Ads SDK (needs Google's ad servers): the state of the SDK's adapters after start; nothing here reads it.
package com.google.android.gms.ads.initialization;

/**
 * Declares no getAdapterStatusMap here, unlike the SDK's interface.
 */
public interface InitializationStatus {
}
