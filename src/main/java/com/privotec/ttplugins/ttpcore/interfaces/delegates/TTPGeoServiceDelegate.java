/*
 * Single callback that receives a country code once it has been fetched.
 */
package com.privotec.ttplugins.ttpcore.interfaces.delegates;

public interface TTPGeoServiceDelegate {

    public void onGeoFetched(String countryCode);
}
