/*
 * Declares an Object store keyed by String, with sign-in and sign-out, change listeners that
 * report the affected keys, and a LOCAL or REMOTE conflict choice.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface CrossDevicePersistency {

    Object objectForKey(String key);

    void onStoreChangeResponse(String inStoreName);

    void setObjectForKey(Object obj, String key);

    void signIn();

    void signOut();

    interface Listener {

        void onUpdate(String[] keys);
        void onStoreChangeReasonKey(String[] keys, long reason);
    }

    enum ConflictResolutionResponse {
        LOCAL,
        REMOTE
    }
}
