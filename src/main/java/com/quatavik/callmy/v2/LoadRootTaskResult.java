/*
 * Parsed root document from LoadRootTask: link URLs, active SOS state, SOS permissions, the SOS
 * phone number and the check-in requirement. The no-argument constructor marks SUCCESS and the
 * parser fills it in. The code constructor is for errors and leaves every field null or false.
 */
package com.quatavik.callmy.v2;

public class LoadRootTaskResult extends OperationTaskResult {
    private String joinGroupUrl;
    private String activateSOSUrl;
    private String sosUrl;
    private String sosTimerUrl;

    /**
     * Set true only when the root links include an sos or sostimer link respectively; otherwise
     * both stay false.
     */
    private boolean hasActiveSOS;
    private boolean hasActiveSOSTimer;

    private String messagesUrl;
    private String settingsUrl;

    private String checkInUrl;

    /**
     * Copied from features.sos in the root JSON, and each successful parse sets all three.
     */
    private boolean canActivateSOS;
    private boolean canActivateSOSTimer;
    private String sosPhoneNumber;

    /**
     * Set true only by a checkin link, whose href goes to checkInUrl.
     */
    private boolean checkInRequired;

    /**
     * Error result in which every URL is null and every flag false, so the fields carry no data
     * unless the code is SUCCESS.
     */
    public LoadRootTaskResult(OperationTaskResultCode code) {
        super(code);
    }

    public LoadRootTaskResult() {
        super(OperationTaskResultCode.SUCCESS);
    }

    public void setMessagesUrl(String messagesUrl) {
        this.messagesUrl = messagesUrl;
    }

    public String messagesUrl() {
        return this.messagesUrl;
    }

    public void setSettingsUrl(String settingsUrl) {
        this.settingsUrl = settingsUrl;
    }

    public String settingsUrl() {
        return this.settingsUrl;
    }

    public void setJoinGroupUrl(String joinGroupUrl) {
        this.joinGroupUrl = joinGroupUrl;
    }

    public void setActivateSOSUrl(String activateSOSUrl) {
        this.activateSOSUrl = activateSOSUrl;
    }

    public void setCanActivateSOS(boolean canActivateSOS) {
        this.canActivateSOS = canActivateSOS;
    }

    public boolean canActivateSOS() {
        return this.canActivateSOS;
    }

    public String sosPhoneNumber() {
        return this.sosPhoneNumber;
    }

    public void setSOSPhoneNumber(String phoneNumber) { this.sosPhoneNumber = phoneNumber; }

    public void setCanActivateSOSTimer(boolean canActivateSOSTimer) {
        this.canActivateSOSTimer = canActivateSOSTimer;
    }

    public boolean canActivateSOSTimer() {
        return this.canActivateSOSTimer;
    }

    public void setHasActiveSOS(boolean hasActiveSOS) { this.hasActiveSOS = hasActiveSOS; }

    public boolean hasActiveSOS() {
        return this.hasActiveSOS;
    }

    public void setSOSUrl(String sosUrl) {
        this.sosUrl = sosUrl;
    }

    public void setHasActiveSOSTimer(boolean hasActiveSOSTimer) { this.hasActiveSOSTimer = hasActiveSOSTimer; }

    public boolean hasActiveSOSTimer() {
        return hasActiveSOSTimer;
    }

    public void setSOSTimerUrl(String sosTimerUrl) {
        this.sosTimerUrl = sosTimerUrl;
    }

    public String sosTimerUrl() {
        return sosTimerUrl;
    }

    public void setCheckInRequired(boolean checkInRequired) {
        this.checkInRequired = checkInRequired;
    }

    public boolean isCheckInRequired() {
        return checkInRequired;
    }

    public void setCheckInUrl(String checkInUrl) { this.checkInUrl = checkInUrl; }

    public String getCheckInUrl() {
        return checkInUrl;
    }
}
