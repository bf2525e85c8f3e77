/*
 * Wraps either a section header string or a Group as a single list row. A row is a header exactly
 * when it holds no Group, and getId returns -1 for every row.
 */
package com.quatavik.callmy.v2;

public class GroupRowItem {

    private Group mGroup;
    private String mHeaderValue;

    public GroupRowItem(String headerValue) {
        mHeaderValue = headerValue;
    }

    public GroupRowItem(Group group) {
        mGroup = group;
    }

    /**
     * A row built from a null Group also counts as a header.
     */
    public boolean getIsHeader() {
        return mGroup == null;
    }

    public boolean getIsFollowing() {
        return !getIsHeader();
    }

    public int getId() {
        return -1;
    }

    public String getHeaderValue() {
        return mHeaderValue;
    }

    public Group getGroup() {
        return mGroup;
    }
}
