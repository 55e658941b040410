/*
 * Callbacks for cross-device stored data: changed keys with a numeric reason, and updated keys.
 */
package com.privotec.ttplugins.ttpcore.interfaces.delegates;

public interface CrossDevicePersistencyDelegate {
    void onStoreChangeReasonKey(String[] keys, long reason);

    void onUpdate(String[] keys);
}
