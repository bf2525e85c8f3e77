/*
 * Reports a permission request's outcome by its request code; a partial grant lists the
 * permissions that were granted.
 */
package com.quatavik.callmy.v2;

import java.util.ArrayList;

public interface PermissionResultCallback {
    void PermissionGranted(int requestCode);
    void PartialPermissionGranted(int requestCode, ArrayList<String> grantedPermissions);
    void PermissionDenied(int requestCode);
    void NeverAskAgain(int requestCode);
}
