/*
 * Enumerates the consent form kinds NONE, ANY and NO_PURCHASE, each printing through toString as
 * its own stored text.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

public enum ConsentFormType {
    NONE("NONE"),
    ANY("ANY"),
    NO_PURCHASE("NO_PURCHASE");

    private String text;

    ConsentFormType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
