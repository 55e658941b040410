/*
 * Single callback, invoked once a valid consent status has been received.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface ConsentListener {
    void onReceivedValidConsentStatus();
}
