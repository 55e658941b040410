/*
 * Declares remote configuration delivered to listeners as a JSON object, optionally with a set of
 * disable domains, plus an isEnabled flag.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import java.util.Set;

import org.json.JSONObject;

public interface RemoteConfig {

    String DISABLE_ALL_ADS = "disableAds";

    String DISABLE_VALUE = "disable";

    void addListener(Listener listener);

    void addListener(Listener listener, Set<String> disableDomain);

    boolean isEnabled();

    interface Listener {
        void onRemoteConfigReady(JSONObject rc);
    }

}
