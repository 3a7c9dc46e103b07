/*
 * Holds the outcome of one server call: a ResultStatus and a JSON body. The body may be null, both
 * for failures and for OK results from endpoints whose reply is not parsed.
 */
package com.jalvifen.simpletime.api;

import org.json.JSONObject;

public class ApiResult {

    public enum ResultStatus {
        OK,
        CONNECTION_FAILED,
        RESPOND_FAILED,
        DATA_CONTENT_FAILED,
        OVERLAP,
        FUTURE_TIME,
        FAILED,
        VALIDATION,
        MAX_EMPLOYEES
    }

    private ResultStatus status;
    /**
     * Null unless the client parsed a reply body; some failure statuses still carry it when
     * required keys were missing.
     */
    private JSONObject data;

    public ApiResult(ResultStatus status, JSONObject data) {
        this.status = status;
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    public ResultStatus getStatus() {
        return status;
    }
}
