/*
 * LogOutTask calls one of these after its request, if the screen still exists.
 */
package com.quatavik.callmy.v2;

public interface LogOutTaskCallbacks {

    void onLogOutSuccess();
    void onLogOutFailure();
}
