// Stand-in for Google Sign-In's client (a sign-in service): silent sign-in reuses the last account, the sign-in intent carries the requested scopes.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** Action of the sign-in intent; no activity handles it, the result comes back from a test. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";

    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    /** Succeeds with the last signed-in account, or fails with SIGN_IN_REQUIRED when there is none. */
    public Task<GoogleSignInAccount> silentSignIn() {
        // Any last account passes, even one missing this client's scopes, where the SDK fails
        // silent sign-in with SIGN_IN_REQUIRED.
        GoogleSignInAccount account = GoogleSignIn.sLastAccount;
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(account);
    }

    public Intent getSignInIntent() {
        Scope[] scopes = mOptions.getScopeArray();
        String[] scopeUris = new String[scopes.length];
        for (int i = 0; i < scopes.length; i++) {
            scopeUris[i] = scopes[i].getScopeUri();
        }
        return new Intent(ACTION_SIGN_IN).putExtra(GoogleSignIn.EXTRA_SIGN_IN_SCOPES, scopeUris);
    }

    public Task<Void> signOut() {
        GoogleSignIn.sLastAccount = null;
        return Tasks.forResult(null);
    }
}
