/*
 * Single method that returns an eCPM as a float.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface EcpmProvider {
    float getEcpm();
}
