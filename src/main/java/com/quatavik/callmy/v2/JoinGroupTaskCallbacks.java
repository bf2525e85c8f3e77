package com.quatavik.callmy.v2;

/**
 * Called on the UI thread from JoinGroupTask.onPostExecute, exactly one per completed run while
 * the screen that started it is still there.
 */
public interface JoinGroupTaskCallbacks {
  void onSuccess(String channelName);
  void onFailure(String message);
  void onNotFound();
}
