// Stand-in for the Google Mobile Ads SDK's own mediation adapter (needs Google's ad servers): names the AdMob network in responses and request extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
