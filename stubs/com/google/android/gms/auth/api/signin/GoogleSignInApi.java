/*
 * Stand-in for Google Sign-In, a sign-in service that can't be reached here: signing out through
 * a GoogleApiClient succeeds once the client is connected.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public PendingResult<Status> signOut(GoogleApiClient client) {
        final Status status = client.isConnected()
                ? Status.RESULT_SUCCESS
                : new Status(CommonStatusCodes.API_NOT_CONNECTED, "client not connected");
        return new PendingResult<Status>() {
            @Override
            public void setResultCallback(ResultCallback<? super Status> callback) {
                callback.onResult(status);
            }
        };
    }
}
