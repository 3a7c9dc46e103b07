/*
 * Stand-in for Google Play services' API handle, part of a sign-in service that can't be reached
 * here: only names the API a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
