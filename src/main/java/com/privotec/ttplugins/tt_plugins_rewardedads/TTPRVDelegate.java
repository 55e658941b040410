/*
 * Implemented here by TTPUnityRVDelegate and TTPNativeRVDelegate, each relaying the same five
 * calls to its own layer.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

import org.json.JSONObject;

/**
 * Rewarded video readiness, show and close events, forwarded by each implementation to its host
 * layer. The close data always carries "shouldReward".
 */
public interface TTPRVDelegate {
    void adIsReady();
    void adIsNotReady();
    void adWillShow(String adProvider);
    void onClosedWithResult(JSONObject eventCallbackData);
    void onShowFailed();
}
