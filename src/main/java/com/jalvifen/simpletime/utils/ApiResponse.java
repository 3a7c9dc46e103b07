/*
 * Wraps an ApiRequest reply: a transport flag, the parsed JSON and an error text that ApiRequest
 * fills on failure. A reply counts as successful only when the flag was set, the JSON is present
 * and its "result" field is "ok" or "true".
 */
package com.jalvifen.simpletime.utils;

import org.json.JSONObject;

public class ApiResponse {
    public String error = "";

    private boolean success = false;
    private JSONObject json = null;

    public ApiResponse(boolean i_success, JSONObject i_msgJSON) {
        this.success = i_success && (i_msgJSON != null);
        this.json = i_msgJSON;
    }

    public String getData() {
        try {
            return this.json.getString("data");
        } catch (Exception e) {
            return null;
        }
    }

    public JSONObject getJson() {
        try {
            return this.json;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isSuccess() {
        try {
            // A null JSON or a missing "result" or "error" field throws, so the method returns
            // false; with the flag set, the server's "error" text replaces the error field.
            String result = this.json.getString("result");
            boolean isSuccessResult = this.success &&
                    (result.equals("ok") || result.equals("true"));
            if (this.success) {
                this.error = this.json.getString("error");
            }

            return isSuccessResult;
        } catch (Exception e) {
            return false;
        }
    }
}
