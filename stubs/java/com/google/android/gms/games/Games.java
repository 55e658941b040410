// Stand-in for Play Games' entry point (a sign-in service): hands out a GamesClient for a signed-in account.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {

    private Games() {
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        if (activity == null || account == null) {
            throw new NullPointerException("activity and account are required");
        }
        return new GamesClient();
    }
}
