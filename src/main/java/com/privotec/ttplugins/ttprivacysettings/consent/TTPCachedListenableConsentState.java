/*
 * Extends the base consent state with persistence to local storage and with change notification to
 * registered listeners. Each setConsent call passes the state to the superclass, writes the
 * jurisdiction and consent mode to storage when the origin is not DefaultImplicit and both values
 * are known, then tries to notify listeners. Notifications are held back until
 * serverLoadWasAttempted has run, and also while the mode is UNKNOWN. When the server load fails
 * with the mode still UNKNOWN, the cached state is tried first. If that also leaves it UNKNOWN, a
 * default of UA for an underaged audience or NPA otherwise is applied as DefaultImplicit.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttprivacysettings.audience.TTPAudience;

import java.util.ArrayList;
import java.util.List;

public class TTPCachedListenableConsentState extends TTPConsentState {

    /**
     * Tells setConsent and listeners where a change came from; DefaultImplicit changes are never
     * written to storage.
     */
    enum ConsentStateOrigin {
        UserAction,
        Cache,
        Server,
        DefaultImplicit
    }

    List<Listener> mListeners;

    private TTPLocalStorage mLocalStorage;
    private TTPAudience mAudience;
    /**
     * Gate for notifications: until serverLoadWasAttempted sets it, cache, user and default
     * changes reach no listener.
     */
    private boolean mServerLoadWasAttempted = false;

    private static final String PERSISTENCY_KEY_LOCAL_CONSENT_MODE = "psdkLocalConsentMode";
    private static final String PERSISTENCY_KEY_LOCAL_JURISDICTION = "cachedJurisdiction";

    TTPCachedListenableConsentState(TTPLocalStorage localStorage, TTPAudience audience) {
        super();
        mLocalStorage = localStorage;
        mAudience = audience;
        mListeners = new ArrayList<>();
    }

    /**
     * Reads both stored values and applies them only if the stored jurisdiction matches the
     * current one. The origin is Cache when a mode string was stored, and DefaultImplicit when
     * none was.
     */
    void loadConsentStateFromCache() {
        String cachedConsentMode = mLocalStorage.getString(PERSISTENCY_KEY_LOCAL_CONSENT_MODE);
        ConsentType consentType = ConsentType.fromString(cachedConsentMode);
        JurisdictionType jurisdictionType = JurisdictionType.fromString(mLocalStorage.getString(PERSISTENCY_KEY_LOCAL_JURISDICTION));

        ConsentStateOrigin consentStateOrigin = ConsentStateOrigin.DefaultImplicit;
        if(cachedConsentMode != null) {
            consentStateOrigin = ConsentStateOrigin.Cache;
        }

        // A mode cached under another jurisdiction is ignored, so a saved choice never carries
        // over when the jurisdiction differs.
        if(jurisdictionType == mJurisdictionType) {
            setConsent(consentType, jurisdictionType, consentStateOrigin);
        }
    }

    /**
     * Builds a detached state from storage alone, with no jurisdiction check, no caching and no
     * notification; the CCPA sender uses it when the live mode is UNKNOWN.
     */
    public TTPConsentState getCachedState() {
        TTPConsentState consentState = new TTPConsentState();
        consentState.setConsent(ConsentType.fromString(mLocalStorage.getString(PERSISTENCY_KEY_LOCAL_CONSENT_MODE)), JurisdictionType.fromString(mLocalStorage.getString(PERSISTENCY_KEY_LOCAL_JURISDICTION)));
        return consentState;
    }

    private void notifyConsentChanged(ConsentStateOrigin consentStateOrigin) {

        // Listeners hear only settled, known consent: nothing before the server attempt and
        // nothing while the mode is UNKNOWN.
        if(!mServerLoadWasAttempted ||
            mConsentModeForJurisdiction == ConsentType.UNKNOWN) {
            return;
        }

        for (Listener targetListener: mListeners) {
            targetListener.onConsentStateChanged(consentStateOrigin);
        }
    }

    @Override
    public void setConsent(ConsentType consentTypeForJurisdiction, JurisdictionType jurisdictionType, ConsentStateOrigin consentStateOrigin) {
        super.setConsent(consentTypeForJurisdiction, jurisdictionType, consentStateOrigin);

        // Only non-implicit, known consent state is stored back to cache
        if (consentStateOrigin != ConsentStateOrigin.DefaultImplicit) {
            // Storage is written only with a known jurisdiction and mode, so this path never
            // caches NONE or UNKNOWN.
            if(mJurisdictionType != JurisdictionType.NONE && mConsentModeForJurisdiction != ConsentType.UNKNOWN) {
                mLocalStorage.setString(PERSISTENCY_KEY_LOCAL_JURISDICTION, mJurisdictionType.toString());
                mLocalStorage.setString(PERSISTENCY_KEY_LOCAL_CONSENT_MODE, mConsentModeForJurisdiction.toString());
            }
        }

        // Runs for every origin, including DefaultImplicit; the gate in notifyConsentChanged
        // decides whether anything is sent.
        notifyConsentChanged(consentStateOrigin);
    }



    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    void serverLoadWasAttempted(boolean finishedSuccessfully) {

        // Set first so that the setConsent calls below are already allowed to notify.
        mServerLoadWasAttempted = true;

        // Case that there was no state from server, and our current is still UNKNOWN let's see what we have on local and if still no consent state, apply default
        if (!finishedSuccessfully && mConsentModeForJurisdiction == ConsentType.UNKNOWN) {
            loadConsentStateFromCache();

            // We are still at UNKNOWN which means we don't have cached state, no matter what we are going to set consent state with default for now
            if (mConsentModeForJurisdiction == ConsentType.UNKNOWN) {
                if (mAudience.isUnderAged()) {
                    setConsent(ConsentType.UA, mJurisdictionType, ConsentStateOrigin.DefaultImplicit);
                } else {
                    setConsent(ConsentType.NPA, mJurisdictionType, ConsentStateOrigin.DefaultImplicit);
                }
            }
        } else {
            // Reached when the load succeeded or a mode was already known; listeners are told with
            // origin Server.
            notifyConsentChanged(ConsentStateOrigin.Server);
        }
    }

    public interface Listener {
        void onConsentStateChanged(ConsentStateOrigin consentStateOrigin);
    }
}
