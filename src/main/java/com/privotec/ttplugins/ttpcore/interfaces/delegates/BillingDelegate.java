/*
 * Callback receiving a purchase validation result, with failure reason and error message.
 */
package com.privotec.ttplugins.ttpcore.interfaces.delegates;

public interface BillingDelegate {
    void validationResponse(String purchaseType, String purchaseToken, String productId, Boolean valid, ValidationFailureReason reason, String errMsg);
}
