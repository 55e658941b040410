/*
 * Internal callback for a Google Play Services sign-in, with the result as an untyped object.
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

public interface CrossDevicePersistencyInternal {

    void onSignedInToGooglePlayServices(Object res);
}
