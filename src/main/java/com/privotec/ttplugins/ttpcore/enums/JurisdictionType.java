/*
 * Ties each jurisdiction to its label, which toString returns and fromString matches ignoring
 * case.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum JurisdictionType {
    GDPR("GDPR"),
    CCPA("CCPA"),
    NONE("NONE");

    private String mText;

    JurisdictionType(final String text) {
        this.mText = text;
    }

    /**
     * Null or unmatched text falls back to GDPR rather than NONE, so "none" gives NONE but "xyz"
     * gives GDPR.
     */
    public static JurisdictionType fromString(String text) {
        if (text != null) {
            for (JurisdictionType ct : JurisdictionType.values()) {
                if (text.equalsIgnoreCase(ct.mText)) {
                    return ct;
                }
            }
        }
        return GDPR;
    }

    @Override
    public String toString() {
        return this.mText;
    }
}
