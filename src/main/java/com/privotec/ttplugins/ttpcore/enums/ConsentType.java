/*
 * Ties each consent category to its text label, which toString returns and fromString matches
 * ignoring case.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum ConsentType {
    UA("UA"),
    NPA("NPA"),
    PA("PA"),
    NE("NE"),
    UNKNOWN("UNKNOWN");

    private String mText;

    ConsentType(final String text) {
        this.mText = text;
    }

    /**
     * Null or unmatched text falls back to UNKNOWN, so callers never receive null; "npa" yields
     * NPA.
     */
    public static ConsentType fromString(String text) {
        if (text != null) {
            for (ConsentType ct : ConsentType.values()) {
                if (text.equalsIgnoreCase(ct.mText)) {
                    return ct;
                }
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return this.mText;
    }
}
