/*
 * Callback that TTPAdProvidersInitializer calls once per performOnce call after the SDK start
 * completes.
 */
package com.privotec.ttplugins.adproviders;

/**
 * Told on the main thread once the ad SDK has finished its start.
 */
public interface TTPInitAdmobListener {
    void admobInitialized();
}
