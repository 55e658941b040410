/*
 * Declares geo lookup: connecting to a geo server, reading the geo string, forcing a fixed
 * returned location until it is cleared, and registering delegate modules.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.interfaces.delegates.TTPGeoServiceDelegate;

public interface GeoService {
    void connectToGEOServer();

    String getGeo();
    
    void setAlwaysReturnedLocation(String location);

    void clearAlwaysReturnedLocation();

    void registerModule(TTPGeoServiceDelegate module);
}
