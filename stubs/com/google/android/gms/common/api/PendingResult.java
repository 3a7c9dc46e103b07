/*
 * Stand-in for Google Play services' pending result, part of a sign-in service that can't be
 * reached here: the result is known at once and goes straight to the callback.
 */
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
