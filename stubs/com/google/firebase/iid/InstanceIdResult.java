/*
 * Stand-in for Firebase Instance ID, the FCM token service that can't be reached here: the token
 * that FirebaseInstanceId.getInstanceId() gives.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
