/*
 * Callback contract for interstitial ad events: loading, load failure, showing, show failure,
 * closing with parameters, and clicks.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

import org.json.JSONObject;

public interface TTPInterstitialDelegate {
    void onLoaded();
    void onFailedLoading(String error);
    void onShown(String adNetwork);
    void onShowFailed(String error);
    void onClosed(JSONObject params);
    void onClicked();
}
