// Stand-in for the Google Mobile Ads SDK (needs Google's ad servers): settings every later request carries (test devices, child-directed and under-age tags).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class RequestConfiguration {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1;

    private final List<String> mTestDeviceIds;
    private final int mTagForChildDirectedTreatment;
    private final int mTagForUnderAgeOfConsent;

    /**
     * Exposes no getters or toBuilder, unlike the SDK's class, so outside this package the
     * settings cannot be read back.
     */
    private RequestConfiguration(Builder builder) {
        mTestDeviceIds = builder.mTestDeviceIds;
        mTagForChildDirectedTreatment = builder.mTagForChildDirectedTreatment;
        mTagForUnderAgeOfConsent = builder.mTagForUnderAgeOfConsent;
    }

    /** Child-directed or under-age requests get no personalized ads. */
    boolean restrictsPersonalization() {
        return mTagForChildDirectedTreatment == TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE || mTagForUnderAgeOfConsent == TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE;
    }

    public static class Builder {
        private List<String> mTestDeviceIds = new ArrayList<>();
        /**
         * -1 means unspecified; the SDK names it TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED, a
         * constant missing here.
         */
        private int mTagForChildDirectedTreatment = -1;
        private int mTagForUnderAgeOfConsent = -1;

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            mTestDeviceIds = new ArrayList<>(testDeviceIds);
            return this;
        }

        public Builder setTagForChildDirectedTreatment(int tag) {
            mTagForChildDirectedTreatment = tag;
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(int tag) {
            mTagForUnderAgeOfConsent = tag;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(this);
        }
    }
}
