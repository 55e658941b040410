/*
 * Declares native campaign access by placement ID: properties as a String, readiness, and click,
 * shown (with scene position) and hidden notifications.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface NativeCampaign {

    String getProperties(String placementId);

    boolean isReady(String placementId);

    void onClicked(String placementId);

    void onShown(String placementId, String scenePos);

    void onHidden(String placementId);
}
