/*
 * Hands out the ApiService implementation: a new TimeServerClient on each call.
 */
package com.jalvifen.simpletime.api;

public class ApiFactory {

    public static ApiService create() {
        return new TimeServerClient();
    }
}
