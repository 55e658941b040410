/*
 * Lets a service report its version string; TTPPrivacySettings implements it with a fixed value.
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

public interface TTPService {
    String getServiceVersion();
}
