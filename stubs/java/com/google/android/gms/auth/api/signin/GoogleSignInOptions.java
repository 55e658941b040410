// Stand-in for Google Sign-In's options (a sign-in service): only the scopes to request.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Offers only DEFAULT_GAMES_SIGN_IN and requestScopes; the SDK's DEFAULT_SIGN_IN, requestEmail and
 * requestIdToken are absent.
 */
public class GoogleSignInOptions {
    /** Play Games sign-in: the games-lite scope. */
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(
            Collections.singletonList(new Scope("https://www.googleapis.com/auth/games_lite")));

    private final Set<Scope> mScopes;

    private GoogleSignInOptions(Collection<Scope> scopes) {
        mScopes = Collections.unmodifiableSet(new LinkedHashSet<>(scopes));
    }

    public Scope[] getScopeArray() {
        return mScopes.toArray(new Scope[0]);
    }

    public static final class Builder {
        private final Set<Scope> mScopes;

        public Builder(GoogleSignInOptions options) {
            mScopes = new LinkedHashSet<>(options.mScopes);
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            mScopes.add(scope);
            mScopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mScopes);
        }
    }
}
