/*
 * Stand-in for Firebase Authentication, a sign-in service that can't be reached here: the user
 * signed in by FirebaseAuth.signInWithCredential; the app only checks whether there is one.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    FirebaseUser() {
    }
}
