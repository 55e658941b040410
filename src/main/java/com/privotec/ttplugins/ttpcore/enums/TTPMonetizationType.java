/*
 * Five constants; their declared order fixes each one's ordinal value.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum TTPMonetizationType
{
    TTP_INTERSTITIAL,
    TTP_RV,
    TTP_BANNERS,
    TTP_OPEN_ADS,
    TTP_REWARDED_INTER
}
