/*
 * Stand-in for Firebase Instance ID, the FCM token service that can't be reached here (the real
 * firebase-iid needs an initialised FirebaseApp and Google's servers): getInstanceId() fails with
 * an IOException unless the host has set a token with setToken.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private static volatile String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Host side: the token later requests get; null (the start value) means no token comes. */
    public static void setToken(String newToken) {
        token = newToken;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String current = token;
        if (current == null) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE: FCM can't be reached here"));
        }
        return Tasks.forResult(() -> current);
    }
}
