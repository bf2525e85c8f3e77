/*
 * Called from LeaveGroupTask.onPostExecute on the UI thread, once per finished run.
 */
package com.quatavik.callmy.v2;

public interface LeaveGroupTaskCallbacks {
    void onLeaveGroupSuccess(Group group);
    void onLeaveGroupFailure(String message);
}
