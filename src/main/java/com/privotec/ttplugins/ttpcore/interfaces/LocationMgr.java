/*
 * Declares location-based popups, where show and isLocationReady return long codes and the other
 * calls report scenes, configuration, visibility, back-button closes, first-popup level status and
 * enabling.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface LocationMgr {

    long show(String location);

    boolean isLocationConfigured(String location);

    boolean isViewVisible();

    long isLocationReady(String location);

    void reportLocation(String sceneId);

    boolean isClosedByBackButton();

    void levelOfFirstPopupStatus(boolean isReached);

    void enable(boolean isEnabled);
}
