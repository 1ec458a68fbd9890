/*
 * Carries the reply to a request: success alone, or failure with an error message. toString gives
 * the JSON sent back, and the JSON constructor rebuilds a Response from a received reply.
 */
package com.obvezo.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {

    private boolean success;
    private String errorMessage;

    private void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    private void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            json.put("success", isSuccess());
            // For a success the message is null, so org.json leaves the key out.
            json.put("errorMessage", getErrorMessage());
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    Response() {
        setSuccess(true);
    }

    Response(String errorMessage) {
        setSuccess(false);
        setErrorMessage(errorMessage);
    }

    Response(JSONObject json) throws JSONException {
        setSuccess(json.getBoolean("success"));
        setErrorMessage(json.optString("errorMessage"));
    }
}
