/*
 * Holds one group's id, its names, unread count, privacy, management and location-sharing flags,
 * and two server paths, and can be passed between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor must write and read fields in the same order.
 * They carry only the id, both names, the private and managed flags and the two URLs, so after a
 * round trip the unread count and the location-sharing flag are back at their defaults.
 */
package com.quatavik.callmy.v2;

import android.os.Parcel;
import android.os.Parcelable;

public class Group implements Parcelable {

    int _id;
    String _name = null;
    String _friendlyName = null;
    int _unreadMessageCount = 0;
    /**
     * These boxed Booleans start as false, but their setters accept null. writeToParcel unboxes
     * _isPrivate and _isManaged, so those two must not be null when the group is parcelled.
     */
    Boolean _isPrivate = false;
    Boolean _isManaged = false;
    Boolean _isSharingLocation = false;
    String _deleteUrl = null;
    String _messagesUrl = null;

    public Group() {
    }

    public Group(int id) {
        _id = id;
    }

    /**
     * Reads in exactly the order writeToParcel writes: an int, two strings, two flag bytes, then
     * two strings. Any nonzero byte reads as true.
     */
    private Group(Parcel in) {
        _id = in.readInt();
        _name = in.readString();
        _friendlyName = in.readString();
        _isPrivate = in.readByte() != 0;
        _isManaged = in.readByte() != 0;
        _deleteUrl = in.readString();
        _messagesUrl = in.readString();
    }

    public Group(String name, String friendlyName) {
        _name = name;
        _friendlyName = friendlyName;
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getFriendlyName() {
        return _friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        _friendlyName = friendlyName;
    }

    public int getUnreadMessageCount() {
        return _unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount){
        _unreadMessageCount = unreadMessageCount;
    }

    public Boolean getIsPrivate() {
        return _isPrivate;
    }

    public void setIsPrivate(Boolean isPrivate) {
        _isPrivate = isPrivate;
    }

    public Boolean getIsManaged() {
        return _isManaged;
    }

    public void setIsManaged(Boolean isManaged) {
        _isManaged = isManaged;
    }

    public Boolean getIsSharingLocation() {
        return _isSharingLocation;
    }

    public void setIsSharingLocation(Boolean isSharingLocation) {
        _isSharingLocation = isSharingLocation;
    }

    /**
     * Required by Parcelable so that Android can rebuild Group instances and arrays from a Parcel.
     */
    public static final Creator<Group> CREATOR = new Creator<Group>() {

        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(_name);
        dest.writeString(_friendlyName);
        dest.writeByte((byte) (_isPrivate ? 1 : 0));     //if myBoolean == true, byte == 1
        dest.writeByte((byte) (_isManaged ? 1 : 0));     //if myBoolean == true, byte == 1
        dest.writeString(_deleteUrl);
        dest.writeString(_messagesUrl);
    }

    public int describeContents() {
        return 0;
    }

    public void setDeleteUrl(String _deleteUrl) {
        this._deleteUrl = _deleteUrl;
    }

    public String getDeleteUrl() {
        return _deleteUrl;
    }

    public void setMessagesUrl(String _messagesUrl) {
        this._messagesUrl = _messagesUrl;
    }

    public String getMessagesUrl() {
        return _messagesUrl;
    }
}
