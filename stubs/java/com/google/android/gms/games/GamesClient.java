// Stand-in for Play Games' client (a sign-in service): Play Games shows no popups here, so the popup settings only succeed.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {

    GamesClient() {
    }

    public Task<Void> setGravityForPopups(int gravity) {
        return Tasks.forResult(null);
    }

    /**
     * Ignores the view and succeeds; the SDK shows its popups over it.
     */
    public Task<Void> setViewForPopups(View view) {
        return Tasks.forResult(null);
    }
}
