/*
 * GroupsAdapter casts its context to this and calls it after a successful leave.
 */
package com.quatavik.callmy.v2;

public interface GroupsAdapterCallbacks {
  void onLeftGroup();
}
