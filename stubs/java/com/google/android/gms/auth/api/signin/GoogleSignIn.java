// Stand-in for Google Sign-In (a sign-in service): no account until a sign-in intent comes back as result data.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sign-in intent carries EXTRA_SIGN_IN_SCOPES. Handing that intent (or any intent with the
 * extra) back to getSignedInAccountFromIntent signs in a new account with those scopes; null data
 * or data without the extra counts as a cancelled prompt.
 */
public final class GoogleSignIn {
    /** String[] of scope URIs, set on the sign-in intent. */
    public static final String EXTRA_SIGN_IN_SCOPES = "com.google.android.gms.auth.api.signin.STAND_IN_SCOPES";

    /** The last signed-in account, null when signed out. Shared by every client in the process. */
    static volatile GoogleSignInAccount sLastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /**
     * Reads only the in-memory account, so it is null after the process restarts, unlike the SDK,
     * which keeps the last sign-in across restarts; the context is ignored.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastAccount;
    }

    /** False for a null account; otherwise true when the account was granted every scope given. */
    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        if (account == null) {
            return false;
        }
        return account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String[] scopeUris = data == null ? null : data.getStringArrayExtra(EXTRA_SIGN_IN_SCOPES);
        if (scopeUris == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        List<Scope> scopes = new ArrayList<>();
        for (String uri : scopeUris) {
            scopes.add(new Scope(uri));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(scopes);
        sLastAccount = account;
        return Tasks.forResult(account);
    }
}
