/*
 * Callback registered through PrivacySettings.addListener, fired when the age was set in mixed
 * mode.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface TTPIageSetListener {
    void ageWasSetInMixedMode();

}
