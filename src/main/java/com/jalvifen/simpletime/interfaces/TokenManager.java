/*
 * Keeps one process-wide token string behind a lazily created singleton and offers hook methods
 * for token events. reset drops the instance so the next getInstance call starts fresh.
 */
package com.jalvifen.simpletime.interfaces;

public class TokenManager {
    private static TokenManager instance = null;
    private static final Object lock = new Object();
    private String token = "";

    private TokenManager() {
        instance = null;
    }

    /**
     * Double-checked creation: the outer test skips locking once an instance exists, and the inner
     * test under the lock stops two threads from each creating one.
     */
    public static TokenManager getInstance() {
        if (instance == null) {
            synchronized(lock) {
                if (instance == null)
                    instance = new TokenManager();
            }
        }
        return instance;
    }

    /**
     * After reset, the next getInstance call builds a new object, so a token stored earlier with
     * setToken is no longer returned.
     */
    public static void reset()
    {
        instance = null;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void onTokenReceived(String s) { }

    public void onTokenSaved(String s) { }

    public void onTokenCleared(String s) { }

    public void onTokenFailed(String s) { }
}
