/*
 * Declares banner control, where show and hide each return a boolean result and getAdHeight
 * reports the banner height as an int.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface Banners {

    boolean show();

    boolean hide();

    int getAdHeight();
}
