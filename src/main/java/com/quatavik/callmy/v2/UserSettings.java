package com.quatavik.callmy.v2;

import java.util.Date;

/**
 * The user's settings as LoadUserSettingsTask reads them. The URLs are paths to append to the
 * server base URL; each stays null when its link is missing, and notificationsMutedUntil stays
 * null when the server sends none.
 */
public class UserSettings {

    private boolean isSharingLocation;
    private boolean hasMutedNotifications;
    private Date notificationsMutedUntil;

    private String groupsUrl;
    private String sharingLocationUrl;
    private String muteNotificationsUrl;

    public boolean getIsSharingLocation() {
        return isSharingLocation;
    }

    public void setIsSharingLocation(boolean isSharingLocation) {
        this.isSharingLocation = isSharingLocation;
    }

    public boolean getHasMutedNotifications() {
        return hasMutedNotifications;
    }

    public void setHasMutedNotifications(boolean hasMutedNotifications) {
        this.hasMutedNotifications = hasMutedNotifications;
    }

    public Date getNotificationsMutedUntil() {
        return notificationsMutedUntil;
    }

    public void setNotificationsMutedUntil(Date notificationsMutedUntil) {
        this.notificationsMutedUntil = notificationsMutedUntil;
    }

    public String getGroupsUrl() {
        return groupsUrl;
    }

    public void setGroupsUrl(String groupsUrl) {
        this.groupsUrl = groupsUrl;
    }

    public String getSharingLocationUrl() {
        return sharingLocationUrl;
    }

    public void setSharingLocationUrl(String sharingLocationUrl) {
        this.sharingLocationUrl = sharingLocationUrl;
    }

    public String getMuteNotificationsUrl() {
        return muteNotificationsUrl;
    }

    public void setMuteNotificationsUrl(String muteNotificationsUrl) {
        this.muteNotificationsUrl = muteNotificationsUrl;
    }
}
