/*
 * Callbacks a banner host receives: readiness, status changes carrying a height, and ILRD JSON.
 */
package com.privotec.ttplugins.tt_plugins_banners;

import org.json.JSONObject;

public interface TTPBannersDelegate {
    void onBannersReady();

    void onStatusChange(int height);

    void onBannersILRD(JSONObject jsonObject);
}
