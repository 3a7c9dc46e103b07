/*
 * Stand-in for Google Sign-In, a sign-in service that can't be reached here: the host (the app's
 * start command or a test) answers the sign-in intent with resultFor(...), and
 * getSignedInAccountFromIntent turns that answer into the account.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /** Action of the sign-in intent and of the host's answer. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.STAND_IN_SIGN_IN";

    /** Status code of a sign-in the user backed out of. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * Host side: the result Intent that answers the sign-in intent with this account. Pass it to
     * onActivityResult with the request code the app used.
     */
    public static Intent resultFor(String id, String email, String givenName, String familyName,
                                   String idToken) {
        Intent data = new Intent(ACTION_SIGN_IN);
        data.putExtra("id", id);
        data.putExtra("email", email);
        data.putExtra("givenName", givenName);
        data.putExtra("familyName", familyName);
        data.putExtra("idToken", idToken);
        return data;
    }

    /** A null answer, or one without an account id, counts as a cancelled sign-in. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "sign-in cancelled")));
        }
        return Tasks.forResult(new GoogleSignInAccount(
                data.getStringExtra("id"),
                data.getStringExtra("email"),
                data.getStringExtra("givenName"),
                data.getStringExtra("familyName"),
                data.getStringExtra("idToken")));
    }
}
