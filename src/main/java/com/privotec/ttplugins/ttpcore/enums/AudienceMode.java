/*
 * Ties each audience category to a hyphenated label that toString returns and fromString matches
 * case-insensitively.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum AudienceMode {
    NON_CHILDREN("non-children"),
    CHILDREN("children"),
    MIXED_NON_CHILDREN("mixed-non-children"),
    MIXED_CHILDREN("mixed-children"),
    MIXED_UNKNOWN("mixed");

    private final String mText;

    AudienceMode(final String text) {
        this.mText = text;
    }

    /**
     * Unlike the sibling enums, this falls back to null: "MIXED" yields MIXED_UNKNOWN, but
     * "mixed_children" yields null.
     */
    public static AudienceMode fromString(String text) {
        if (text != null) {
            for (AudienceMode mode : AudienceMode.values()) {
                if (text.equalsIgnoreCase(mode.mText)) {
                    return mode;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return this.mText;
    }
}
