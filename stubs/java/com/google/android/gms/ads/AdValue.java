// Stand-in for the Google Mobile Ads SDK (needs Google's ad servers): what one impression earned.
package com.google.android.gms.ads;

/**
 * The SDK's PrecisionType constants are absent; callers pass bare numbers.
 */
public class AdValue {
    private final int mPrecisionType;
    private final String mCurrencyCode;
    private final long mValueMicros;

    public AdValue(int precisionType, String currencyCode, long valueMicros) {
        mPrecisionType = precisionType;
        mCurrencyCode = currencyCode;
        mValueMicros = valueMicros;
    }

    public long getValueMicros() {
        return mValueMicros;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    /** 0 unknown, 1 estimated, 2 publisher provided, 3 precise. */
    public int getPrecisionType() {
        return mPrecisionType;
    }
}
