/*
 * Declares rewarded ads with a readiness check, a show by placement and a visibility query.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface RewardedAds {

    boolean isReady();

    boolean show(String placement);

    boolean isViewVisible();

}
