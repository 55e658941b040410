/*
 * Reasons passed to BillingDelegate with a validation result; NONE stands apart from the failure
 * cases listed above it.
 */
package com.privotec.ttplugins.ttpcore.interfaces.delegates;

public enum ValidationFailureReason {

    NOT_ACTIVE,
    STORE_MISMATCH,
    PRODUCT_ID_MISSING,
    PURCHASE_TOKEN_MISSING,
    CANT_ENDCODE_TOKEN,
    SERVER_ERROR,
    SERVER_CONNECTION_ERROR,
    INTERNAL_ERROR,
    UNKOWN_ERROR,

    NONE
}
