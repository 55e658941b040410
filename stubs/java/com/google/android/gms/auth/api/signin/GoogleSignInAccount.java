// Stand-in for Google Sign-In's account (a sign-in service): a signed-in user with the scopes granted at sign-in.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Only scopes; no id, email or name as in the SDK's account.
 */
public class GoogleSignInAccount {
    private final Set<Scope> mGrantedScopes;

    GoogleSignInAccount(Collection<Scope> grantedScopes) {
        mGrantedScopes = Collections.unmodifiableSet(new LinkedHashSet<>(grantedScopes));
    }

    public Set<Scope> getGrantedScopes() {
        return mGrantedScopes;
    }
}
