/*
 * Stand-in for Firebase Authentication, a sign-in service that can't be reached here: a Google
 * credential made by GoogleAuthProvider.getCredential.
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String idToken;
    final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
