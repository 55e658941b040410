package com.privotec.ttplugins.ttpcore.interfaces;

public interface TTIDProvider {

    /**
     * This should be the TTID of current user (client side)
     * @return the TTID of current user
     */
    String getTTID();

    /**
     * The listener receives the TTID and also consent updates.
     */
    void registerToTTID(Listener listener);

    interface Listener {

        void onReceivedTTID(String ttid);

        void onConsentUpdate();
    }
}
