/*
 * Stand-in for Firebase Authentication, a sign-in service that can't be reached here: wraps the
 * Google ID token (and access token, if any) into a credential for FirebaseAuth.
 */
package com.google.firebase.auth;

public final class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken, accessToken);
    }
}
