package com.quatavik.callmy.v2;

/**
 * Status strings are the server's ("codeSent", "registered", ...). The one-argument form is used for
 * "error" and leaves number and accessToken null; only "registered" gets an access token.
 */
public class RegisterNumberTaskResult {

    private final String status;
    private String number;
    private String accessToken;

    public RegisterNumberTaskResult(String status) {
        this.status = status;
    }

    public RegisterNumberTaskResult(String status, String number) {
        this.status = status;
        this.number = number;
    }

    public String getStatus() {
        return status;
    }

    public String getNumber() {
        return number;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
