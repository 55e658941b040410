package com.privotec.ttplugins.ttpcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.privotec.ttplugins.ttpcore.activities.TTPEmptyActivity;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.enums.AudienceMode;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Signs the user in to Google Play Games. A sign-in can be deferred while another popup is showing
 * or while consent is still unknown, and is replayed when that clears. A cancelled prompt is
 * remembered across launches.
 */
public class TTPGoogleSignInService implements TTPService, PopupMgr.Listener, PrivacySettings.Listener {

    private static final String TAG = TTPGoogleSignInService.class.getSimpleName();

    private static final String SHAREDPREFS_KEY = "TTPSocial";
    private static final String SHAREDPREFS_SIGNIN_CANCELED = "shared_prefs_signin_canceled";

    /**
     * Only ever switches from false to true, in addGoogleSignInListener. It is read when the
     * client is built in onResume, so a scope requested later applies from the next resume on.
     */
    boolean mNeedAppDataScope;

    private Activity mActivity;
    private boolean mIsSigningIn = false;
    private GoogleSignInAccount mAccount;
    private boolean signInCalledWhilePopupIsDisplayed;
    private boolean signInCalledBeforeConsent;
    private boolean signInCalledBeforeConsentForce;

    public interface GoogleSignInListener {
        void onSignInSuccess(GoogleSignInAccount googleSignInAccount);

        void onSignInFail();

        void onSignOut();
    }

    Set<GoogleSignInListener> listeners;

    // request codes for start activity for result
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_GAMES = 9002;

    // we use google's GoogleSignInClient to manage user login via google play games
    GoogleSignInClient mGoogleSignInClient;

    private PopupMgr mPopupMgr;
    private final TTPAppLifeCycleMgr mAppLifeCycleMgr;
    private final PrivacySettings mPrivacySettings;

    public TTPGoogleSignInService(TTPServiceManager.ServiceMap serviceMap, JSONObject globalConfig) {
        TTPAppLifeCycleMgr appLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        mActivity = ((TTPAppInfo) serviceMap.getService(TTPAppInfo.class)).getActivity();
        mNeedAppDataScope = false;
        appLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState state) {
                super.onResume(state);
                // The client is rebuilt on every resume so that it matches the current
                // mNeedAppDataScope. trySilentSignIn, startSignInIntent and signOut all need this
                // client to exist.
                GoogleSignInOptions signInOptions = getGoogleSignInOptions();

                // initialize googlesignclient so we can use google play games
                mGoogleSignInClient = GoogleSignIn.getClient(mActivity, signInOptions);
            }

            @Override
            public void onPaused() {
                super.onPaused();
            }

            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == RC_SIGN_IN) {
                    // sign in completed and we get the result - process it
                    onSignInActivityResult(data);
                } else if (requestCode == RC_GAMES && resultCode == 10001) {
                    // games activity reported that a reconnect is required
                    Log.d(TAG, "onActivityResult::reconnect required");
                    // signOut does nothing when enabled() is false.
                    signOut();
                }

                return super.onActivityResult(requestCode, resultCode, data);
            }
        });
        signInCalledWhilePopupIsDisplayed = false;

        listeners = new HashSet<>();
        mPopupMgr = serviceMap.getService(PopupMgr.class);
        if (mPopupMgr != null) {
            mPopupMgr.addListener(this);
        }
        mPrivacySettings = serviceMap.getService(PrivacySettings.class);
        if(mPrivacySettings != null){
            mPrivacySettings.addListener(this);
        }
        mAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
    }

    //called whenever all popups in the app are dismissed
    @Override
    public void onAllPopupsClosed() {
        // The flag stays set if startSignInIntent is still blocked, so the next close of all
        // popups tries again.
        if (signInCalledWhilePopupIsDisplayed) {
            //now that the popup is available, as signin was called while unavailable
            startSignInIntent();
        }
    }

    //returns the GoogleSignInOptions used by google play games
    private GoogleSignInOptions getGoogleSignInOptions() {
        GoogleSignInOptions signInOptions;
        if (mNeedAppDataScope) {
            signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestScopes(Drive.SCOPE_APPFOLDER).build();
        } else {
            signInOptions = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        }
        return signInOptions;
    }

    /**
     * Listeners are kept in a set, so adding the same one twice has no effect. Passing false never
     * removes a scope that was requested earlier.
     */
    public void addGoogleSignInListener(GoogleSignInListener listener, boolean requestAppDataScope) {
        listeners.add(listener);
        if (requestAppDataScope) {
            mNeedAppDataScope = true;
        }
    }

    //called by integrations to validate if there is already a user google signed in
    public boolean isSignedIn() {
        // mAccount is set only by onSignInSuccess and cleared by onSignInFail and by sign-out
        // completion.
        return mAccount != null;
    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("4.1.0.70.3");
    }

    //we attempt to silently sign in (i.e. without visibly showing the google play popup) a user when the game is launched
    private void trySilentSignIn() {
        Log.d(TAG, "trySilentSignIn: ");
        GoogleSignInOptions signInOptions = getGoogleSignInOptions();
        final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        // If the cached account already grants every requested scope, it is reused without a
        // network call. This includes the app-folder scope when mNeedAppDataScope is set.
        if (GoogleSignIn.hasPermissions(account, signInOptions.getScopeArray())) {
            onSignInSuccess(account);
        } else {
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(mActivity,
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(Task<GoogleSignInAccount> task) {
                            if (task.isSuccessful()) {
                                GoogleSignInAccount signedInAccount = task.getResult();
                                if (signedInAccount != null) {
                                    // The signed in account is stored in the task's result.
                                    onSignInSuccess(task.getResult());
                                } else {
                                    // Player will need to sign-in explicitly using via UI
                                    onSignInFail();
                                }
                            } else {
                                // mIsSigningIn stays set while the UI flow below is open, so a
                                // new signIn call is blocked by the guard until it ends.
                                if (signInWasCanceled()) {
                                    // Player will need to sign-in explicitly using via UI
                                    onSignInFail();
                                } else {
                                    // Start the sign-in flow:
                                    // If successful, onSignInSuccess() is called; otherwise onSignInFail()
                                    startSignInIntent();
                                }
                            }
                        }
                    });
        }
    }

    //opens google play's sign in window
    private void startSignInIntent() {
        Log.d(TAG, "startSignInIntent: ");
        // While the popup manager refuses, the request is only flagged and onAllPopupsClosed
        // replays it. mIsSigningIn stays true until then, so further signIn calls return early.
        if (mPopupMgr != null && !mPopupMgr.shouldShow(TTPsourceType.TTP_SOCIAL_SIGNIN)) {
            signInCalledWhilePopupIsDisplayed = true;
            return;
        }
        signInCalledWhilePopupIsDisplayed = false;
        if (mPopupMgr != null) {
            // Paired with onClose in onSignInSuccess and onSignInFail.
            mPopupMgr.onShow(TTPsourceType.TTP_SOCIAL_SIGNIN);
        }
        TTPEmptyActivity.openActivityForGoogleSignIn(mActivity, mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN, mAppLifeCycleMgr);
    }

    //result of google play games sign in
    private void onSignInActivityResult(Intent data) {
        Log.d(TAG, "onSignInActivityResult: ");
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // getResult(ApiException.class) throws when sign-in failed, so every failure reaches
            // the catch below.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if (account != null) {
                // The signed in account is stored in the task's result.
                onSignInSuccess(account);
            } else {
                // Player will need to sign-in explicitly using via UI
                onSignInFail();
            }
        } catch (ApiException apiException) {
            int statusCode = apiException.getStatusCode();
            Log.w(TAG, "onSignInActivityResult::apiExceptionStatusCode: " + statusCode);
            // Only a user cancel is persisted. Other error codes fail this attempt but leave later
            // silent attempts free to open the UI.
            if (statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                // Remember that the user cancelled the signIn, so we don't automatically
                // sign them in the next time they start the app.
                saveSignInCancelation(true);
            }
            onSignInFail();
        }
    }

    //returns if the user has already clicked cancel on the google play sign in popup
    public boolean signInWasCanceled() {
        Log.d(TAG, "signInWasCanceled: ");
        SharedPreferences sharedPrefs = mActivity.getSharedPreferences(SHAREDPREFS_KEY, Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean(SHAREDPREFS_SIGNIN_CANCELED, false);
    }

    //called after successful sign in
    private void onSignInSuccess(GoogleSignInAccount googleSignInAccount) {
        Log.d(TAG, "onSignInSuccess: ");
        mIsSigningIn = false;

        mAccount = googleSignInAccount;

        //setup google play games popups gravity and parent view
        GamesClient gamesClient = Games.getGamesClient(mActivity, googleSignInAccount);
        // Games popups are shown at the top centre over the activity's content view.
        gamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        gamesClient.setViewForPopups(mActivity.findViewById(android.R.id.content));

        if (mPopupMgr != null)
            mPopupMgr.onClose(TTPsourceType.TTP_SOCIAL_SIGNIN);

        for (GoogleSignInListener listener : listeners) {
            listener.onSignInSuccess(googleSignInAccount);
        }
    }

    //sign in fail
    private void onSignInFail() {
        Log.d(TAG, "onSignInFail: ");
        mIsSigningIn = false;
        mAccount = null;
        if (mPopupMgr != null)
            mPopupMgr.onClose(TTPsourceType.TTP_SOCIAL_SIGNIN);
        for (GoogleSignInListener listener : listeners) {
            listener.onSignInFail();
        }
    }

    //sign out
    public void signOut() {
        if (!enabled())
            return;

        // The completion handler runs whether the task succeeded or failed. In both cases the
        // account is dropped and the stored cancel flag is cleared, so the next silent failure
        // opens the UI again.
        mGoogleSignInClient.signOut().addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.d(TAG, "signOut: ");
                        mAccount = null;
                        saveSignInCancelation(false);
                        for (GoogleSignInListener listener : listeners) {
                            listener.onSignOut();
                        }
                    }
                });
    }

    /**
     * True when there are no privacy settings, or when the audience mode is one of the two
     * non-children modes.
     */
    public boolean enabled() {
        return mPrivacySettings == null
                || mPrivacySettings.getAudienceMode() == AudienceMode.NON_CHILDREN
                || mPrivacySettings.getAudienceMode() == AudienceMode.MIXED_NON_CHILDREN;
    }

    //login user
    public void signIn(boolean force) {
        Log.d(TAG, "signIn::force=" + force);
        // While consent is UNKNOWN, listeners are told the attempt failed at once. The force value
        // is kept, and onConsentUpdate retries with the value from the most recent call.
        if (mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
            this.signInCalledBeforeConsent = true;
            this.signInCalledBeforeConsentForce = force;
            Log.d(TAG, "onSignInFail: sign in failed because still have no consent status. Will attempt again if and when consent status is gotten");

            for (GoogleSignInListener listener : listeners) {
                listener.onSignInFail();
            }
            return;
        }

        signInCalledBeforeConsent = false;
        // Re-entrancy guard: a flow already in progress swallows new calls until success or failure
        // resets the flag.
        if (mIsSigningIn) {
            return;
        }
        mIsSigningIn = true;
        if (force) {
            startSignInIntent();
        } else {
            trySilentSignIn();
        }
    }

    //save sign in cancelation state to prevent future popup if user clicked cancel on the google play signin popup
    private void saveSignInCancelation(boolean isCanceled) {
        Log.d(TAG, "saveSignInCancelation::isCanceled: " + isCanceled);
        SharedPreferences sharedPrefs = mActivity.getSharedPreferences(SHAREDPREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(SHAREDPREFS_SIGNIN_CANCELED, isCanceled);
        // apply() writes to disk asynchronously, but the in-memory value is updated at once.
        // signInWasCanceled therefore sees it immediately.
        editor.apply();
    }

    @Override
    public void onConsentUpdate() {
        // The flag is cleared inside signIn only once consent is known. If consent is still
        // UNKNOWN here, it stays set for the next update.
        if(signInCalledBeforeConsent) {
            signIn(signInCalledBeforeConsentForce);
        }
    }
}
