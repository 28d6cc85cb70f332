/*
 * Stand-in for TedPermission's result listener (com.gun0912.tedpermission), which no registry
 * serves: see TedPermission.
 */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
