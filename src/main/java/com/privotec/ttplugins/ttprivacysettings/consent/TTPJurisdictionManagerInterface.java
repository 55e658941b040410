/*
 * Abstract base for jurisdiction-specific consent handling: subclasses send consent data to a
 * server, now or postponed, add actions to the consent web form, and decide whether managing
 * consent should wait.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;

public abstract class TTPJurisdictionManagerInterface {

    public interface Delegate {
        public void onServerActionFinished();
        public void onForgetMe();
    }

    Delegate mDelegate;

    /**
     * Package-private, so only classes in this package can subclass it; the delegate is stored as
     * given, without a null check.
     */
    TTPJurisdictionManagerInterface(Delegate delegate) {
        mDelegate = delegate;
    }

    public abstract void sendServerData(boolean isConsentRequired);
    public abstract void sendPostponedDataToServer();
    public abstract void webFormAddActions(TTPFormWebView view);
    public abstract boolean shouldDelayManageConsent();

}
