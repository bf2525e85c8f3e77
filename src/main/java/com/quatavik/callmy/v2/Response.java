/*
 * Plain holder for one message reply: the server path to PUT it to and four optional fields.
 * RespondToMessageTask sends each field only when it is not null.
 */
package com.quatavik.callmy.v2;

public class Response {

    /**
     * A path rather than a full URL; RespondToMessageTask prefixes it with the server base URL.
     */
    private String responseUrl;
    private String fullName;
    private String comment;
    private String emailAddress;
    private String location;

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setResponseUrl(String responseUrl) {
        this.responseUrl = responseUrl;
    }

    public String getResponseUrl() {
        return responseUrl;
    }

    public String getFullName() {
        return fullName;
    }

    public String getComment() {
        return comment;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getLocation() {
        return location;
    }
}
