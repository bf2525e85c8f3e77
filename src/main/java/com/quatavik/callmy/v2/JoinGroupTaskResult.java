/*
 * Holds a join outcome as a status string plus the group's name. Only "success" and "notFound" are
 * recognised, and any other status reads as failure.
 */
package com.quatavik.callmy.v2;

public class JoinGroupTaskResult {

    /**
     * Stays null unless the two-argument constructor was used.
     */
    private String channelName;
    private final String status;

    public JoinGroupTaskResult(String status) {
        this.status = status;
    }

    public JoinGroupTaskResult(String status, String channelName) {
        this.status = status;
        this.channelName = channelName;
    }

    public Boolean getIsSuccessful() {
        return status.equals("success");
    }

    public Boolean getIsNotFound() {
        return status.equals("notFound");
    }

    public String getChannelName() {
        return channelName;
    }
}
