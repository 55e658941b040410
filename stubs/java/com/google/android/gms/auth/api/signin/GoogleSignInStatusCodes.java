// Stand-in for Google Sign-In's status codes (a sign-in service): adds the cancel code to the real CommonStatusCodes.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * SIGN_IN_FAILED and SIGN_IN_CURRENTLY_IN_PROGRESS are absent here.
 */
public final class GoogleSignInStatusCodes extends CommonStatusCodes {
    /** The user closed the sign-in prompt. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {
    }
}
