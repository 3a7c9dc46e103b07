/*
 * Sends one HTTP request built from a method, a URL and a form-encoded body, and turns the reply
 * into an ApiResponse. Callers fill the body with encodeParams, call send, then read the outcome
 * through getResponse. send replaces the stored response on every exit path, so once it has
 * returned getResponse is not null. A false return always comes with an ApiResponse whose error
 * text names the stage that failed: status code, empty body, JSON parsing, timeout or another
 * exception.
 */
package com.jalvifen.simpletime.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiRequest {
    private HttpMethod method;
    private String url = "";
    /**
     * Holds the form-encoded pairs appended by encodeParams; send writes it out as the request
     * body, so it has to be filled before send is called.
     */
    private StringBuilder body = null;
    private ApiResponse response = null;
    /**
     * Raw reply text. The JSON-parse and exception paths put it in front of their error messages,
     * so those messages start with whatever was read, often nothing.
     */
    private String responseText = "";

    public ApiRequest(HttpMethod method, String url) {
        this.method = method;
        this.body = new StringBuilder();
        this.url = url;
    }

    public boolean send() {
        final int TIMEOUT_MILLISEC = 5000;

        HttpURLConnection connection = null;
        try {
            URL urlObject = new URL(this.url);
            connection = (HttpURLConnection) urlObject.openConnection();
            // Any method other than POST is sent as GET.
            connection.setRequestMethod(method == HttpMethod.POST ? "POST" : "GET");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Needed for getOutputStream below; the body is written for GET as well as POST.
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT_MILLISEC);
            connection.setReadTimeout(TIMEOUT_MILLISEC);

            OutputStream bodyStream = connection.getOutputStream();
            OutputStreamWriter streamWriter = new OutputStreamWriter(bodyStream, "UTF-8");
            BufferedWriter writer = new BufferedWriter(streamWriter);
            // Closing the BufferedWriter in finally also closes the wrapped writer and stream, so
            // the body is complete before the response code is read.
            try {
                writer.write(body.toString());
                writer.flush();
            } finally {
                writer.close();
            }
            streamWriter.close();
            bodyStream.close();

            int responseCode = connection.getResponseCode();
            // Only 200 counts as success. Any other code, including other 2xx codes, ends here
            // with an error such as "responseCode = 404".
            if (responseCode != HttpURLConnection.HTTP_OK) {
                this.response = new ApiResponse(false, null);
                this.response.error = "responseCode = " + responseCode;
                return false;
            }

            this.responseText = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            try {
                // readLine drops line breaks, so a multi-line reply is joined into one string
                // before JSON parsing.
                while ((line = reader.readLine()) != null) {
                    this.responseText += line;
                }
            } finally {
                reader.close();
            }

            // ApiResponse starts error as "", so += leaves exactly "Empty response".
            if (this.responseText.length() == 0) {
                this.response = new ApiResponse(false, null);
                this.response.error += "Empty response";
                return false;
            }

            JSONObject json;
            try {
                json = new JSONObject(this.responseText);
            } catch (Exception ex) {
                this.response = new ApiResponse(false, null);
                this.response.error += this.responseText + ", can't convert to JSON Exception = " + ex.getMessage();
                return false;
            }

            this.response = new ApiResponse(true, json);
            return true;
        } catch (SocketTimeoutException socketTimeoutException) {
            this.response = new ApiResponse(false, null);
            this.response.error += this.responseText + ", Timeout Exception = " + socketTimeoutException.getMessage();
            return false;
        } catch (Exception ex) {
            // This branch has no return; it falls through to the final return false after finally
            // has disconnected.
            this.response = new ApiResponse(false, null);
            this.response.error += this.responseText + ",  Exception = " + ex.getMessage();
        } finally {
            // Runs on every exit, including the successful return.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Appends each map entry as key=value, with both parts URL-encoded as UTF-8 and pairs joined
     * by '&'; {name: "a b"} gives "name=a+b". Pair order follows HashMap iteration. Returns false
     * if encoding throws, and pairs appended before that stay in the body.
     */
    public boolean encodeParams(HashMap<String, String> params) {
        try {
            boolean first = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!first) {
                    this.body.append('&');
                }
                this.body.append(URLEncoder.encode(key, "UTF-8"));
                this.body.append('=');
                this.body.append(URLEncoder.encode(value, "UTF-8"));
                first = false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Null until send has run.
     */
    public ApiResponse getResponse() {
        return this.response;
    }

    public enum HttpMethod {
        POST,
        GET
    }
}
