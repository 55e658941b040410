/*
 * Callbacks for a house interstitial being shown, closed or clicked.
 */
package com.privotec.ttplugins.ttpcore.interfaces.delegates;

public interface TTPHouseInterstitialListener {

    void onShown();

    void onClosed();

    void onClicked();
}
