/*
 * Holds the outcome of an API call: either a JSON body with ErrorType.NONE, or an error type with
 * a new empty JSONObject. Callers reading getJson() after an error get an empty object, not null.
 */
package com.jalvifen.simpletime.api;

import org.json.JSONObject;

/**
 * Defines the response from API service.
 *
 */
public class ApiResponse {

    public enum ErrorType {
        NONE,
        TOKEN_NOT_VALID,
        NO_CONTENT,
        FUTURE_TIME,
        OVERLAP,
        VALIDATION,
        MAX_EMPLOYEES,
        SERVER,
        FAILED
    }
    private ErrorType errorType;
    private JSONObject json;

    public ApiResponse(ErrorType errorType) {
        json = new JSONObject();
        this.errorType = errorType;
    }

    public ApiResponse(JSONObject json) {
        this.json = json;
        this.errorType = ErrorType.NONE;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public JSONObject getJson() {
        return json;
    }

    @Override
    public String toString() {
        // Only the error name is returned, for example "NONE" on success; the JSON body is not
        // included.
        return errorType.name();
    }
}
