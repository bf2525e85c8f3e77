/*
 * Implemented by the Context given to LoadRootTask; fromCache tells a cached result from a fresh
 * one.
 */
package com.quatavik.callmy.v2;

public interface LoadRootTaskCallbacks {
    void onLoadRootStarted();
    void onLoadRootSuccess(LoadRootTaskResult result, boolean fromCache);
    void onLoadRootFailure(String message);
    void onDeviceRejected();
}
