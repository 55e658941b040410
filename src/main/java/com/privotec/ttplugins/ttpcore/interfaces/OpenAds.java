/*
 * Empty interface with no members.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface OpenAds {
}
