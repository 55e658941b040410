/*
 * Declares a cross-promotion unit that is checked with isReady and shown for a named placement.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface CrossPromotion {

    boolean isReady();

    boolean show(String placement);
}
