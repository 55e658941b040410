/*
 * The configured mode and age limit are read once in the constructor. The age lives in local
 * storage, so the effective mode is recomputed from storage on every getAudienceMode call. setAge
 * writes the age and, only for a mixed configuration, logs an age-gate analytics event and
 * notifies listeners. isUnderAged and shouldShowAgeGate are both derived from getAudienceMode.
 */
package com.privotec.ttplugins.ttprivacysettings.audience;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.enums.AudienceMode;
import com.privotec.ttplugins.ttpcore.enums.TTPEvents;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.TTPIageSetListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's audience from the privacySettings configuration ("audienceMode": "non-children",
 * "children" or "mixed"; absent means non-children). In a mixed audience the player's age decides:
 * until setAge the mode is MIXED_UNKNOWN and the age gate should be shown; an age under "ageLimit"
 * (13 by default) gives MIXED_CHILDREN, any other MIXED_NON_CHILDREN.
 */
public class TTPAudience {

    private static final String TAG = TTPAudience.class.getSimpleName();

    private static final String CONFIG_KEY_AUDIENCE_MODE = "audienceMode";
    private static final String CONFIG_KEY_AGE_LIMIT = "ageLimit";
    private static final int DEFAULT_AGE_LIMIT = 13;
    private static final String PERSISTENCY_KEY_AGE = "ttpAge";
    private static final int AGE_NOT_SET = -1;

    private final List<TTPIageSetListener> mListeners = new CopyOnWriteArrayList<>();
    private final TTPLocalStorage mLocalStorage;
    private final Analytics mAnalytics;
    /**
     * Any of the three MIXED_* values from the configuration counts as mixed, and the stored age
     * then picks between them.
     */
    private final AudienceMode mConfiguredMode;
    private final int mAgeLimit;

    public TTPAudience(TTPServiceManager.ServiceMap serviceMap, JSONObject privacySettingsConfig, JSONObject globalConfig) {
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        mAnalytics = serviceMap.getService(Analytics.class);
        // When fromString gives null, as it does for an absent key, the line below falls back to
        // NON_CHILDREN.
        AudienceMode mode = AudienceMode.fromString(privacySettingsConfig.optString(CONFIG_KEY_AUDIENCE_MODE, null));
        mConfiguredMode = mode != null ? mode : AudienceMode.NON_CHILDREN;
        mAgeLimit = privacySettingsConfig.optInt(CONFIG_KEY_AGE_LIMIT, DEFAULT_AGE_LIMIT);
        // Reads the stored age, so a value kept from an earlier session shows up here.
        Log.d(TAG, "audienceMode=" + mConfiguredMode + " age=" + getAge());
    }

    private boolean isMixed() {
        return mConfiguredMode == AudienceMode.MIXED_UNKNOWN || mConfiguredMode == AudienceMode.MIXED_CHILDREN || mConfiguredMode == AudienceMode.MIXED_NON_CHILDREN;
    }

    /**
     * -1 while no age was set.
     */
    public int getAge() {
        return mLocalStorage.getInt(PERSISTENCY_KEY_AGE, AGE_NOT_SET);
    }

    /**
     * Keeps the age; in a mixed audience it resolves the mode and tells the listeners.
     */
    public void setAge(int age) {
        Log.d(TAG, "setAge: " + age);
        // Stored even when not mixed, so the age is already known if the configuration later
        // becomes mixed.
        mLocalStorage.setInt(PERSISTENCY_KEY_AGE, age);
        if (!isMixed()) {
            return;
        }

        if (mAnalytics != null) {
            try {
                JSONObject eventParams = new JSONObject();
                eventParams.put("age", age);
                // Built after storing, so the event carries the mode this age has just produced,
                // for example MIXED_CHILDREN for age 10 with the default limit.
                eventParams.put("audienceMode", getAudienceModeStr());
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, TTPEvents.PrivacySettings.AGE_GATE, eventParams, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (TTPIageSetListener listener : mListeners) {
            // Reached only in a mixed audience. No value is passed, so listeners re-read the mode
            // themselves.
            listener.ageWasSetInMixedMode();
        }
    }

    public boolean isUnderAged() {
        AudienceMode mode = getAudienceMode();
        // A player whose mode is MIXED_UNKNOWN is not counted as under age.
        return mode == AudienceMode.CHILDREN || mode == AudienceMode.MIXED_CHILDREN;
    }

    public AudienceMode getAudienceMode() {
        if (!isMixed()) {
            return mConfiguredMode;
        }
        int age = getAge();
        // Any negative age, not only -1, counts as not set.
        if (age < 0) {
            return AudienceMode.MIXED_UNKNOWN;
        }
        // Example with limit 13: age 12 gives MIXED_CHILDREN and 13 gives MIXED_NON_CHILDREN,
        // since the limit itself is not under age.
        return age < mAgeLimit ? AudienceMode.MIXED_CHILDREN : AudienceMode.MIXED_NON_CHILDREN;
    }

    public String getAudienceModeStr() {
        return getAudienceMode().toString();
    }

    public boolean shouldShowAgeGate() {
        return getAudienceMode() == AudienceMode.MIXED_UNKNOWN;
    }

    public void addListener(TTPIageSetListener listener) {
        mListeners.add(listener);
    }
}
