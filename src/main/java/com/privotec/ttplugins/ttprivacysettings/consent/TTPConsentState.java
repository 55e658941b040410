/*
 * Holds the current consent type and jurisdiction, which start as UNKNOWN and GDPR. Explicit user
 * consent accepts only NPA or PA and keeps the current jurisdiction. Setting NE forces the
 * jurisdiction to NONE whatever jurisdiction is passed. The origin argument is accepted but not
 * stored here.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;

public class TTPConsentState {

	protected ConsentType mConsentModeForJurisdiction = ConsentType.UNKNOWN;
	protected JurisdictionType mJurisdictionType = JurisdictionType.GDPR;

	public void setUserExplicitConsent(final ConsentType consentType) {
		if (consentType == ConsentType.NPA || consentType == ConsentType.PA) {
			setConsent(consentType, mJurisdictionType);
		}
	}

	public ConsentType getConsentType(){
		return mConsentModeForJurisdiction;
	}
	public JurisdictionType getJurisdictionType(){
		return  mJurisdictionType;
	}

	public void setConsent(ConsentType consentType, JurisdictionType jurisdictionType){
		setConsent(consentType, jurisdictionType, TTPCachedListenableConsentState.ConsentStateOrigin.UserAction);
	}
	public void setConsent(ConsentType consentType, JurisdictionType jurisdictionType,
						   TTPCachedListenableConsentState
								.ConsentStateOrigin
								consentStateOrigin){
		mConsentModeForJurisdiction = consentType;
		// For example, setConsent(NE, GDPR) stores NE with NONE, so a later
		// setUserExplicitConsent(PA) stores PA under NONE.
		if (consentType == ConsentType.NE) {
			mJurisdictionType = JurisdictionType.NONE;
		} else {
			mJurisdictionType = jurisdictionType;
		}
	}

	/**
	 * Compares only the type and the jurisdiction.
	 */
	public boolean isEqual(TTPConsentState consentState){
		return mConsentModeForJurisdiction == consentState.mConsentModeForJurisdiction &&
				mJurisdictionType == consentState.mJurisdictionType;

	}
}
