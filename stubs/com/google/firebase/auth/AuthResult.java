/*
 * Stand-in for Firebase Authentication, a sign-in service that can't be reached here: the result
 * of a successful FirebaseAuth.signInWithCredential; the app reads nothing from it.
 */
package com.google.firebase.auth;

public class AuthResult {

    AuthResult() {
    }
}
