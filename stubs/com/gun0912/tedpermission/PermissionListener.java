// Stand-in for TedPermission 2.x's PermissionListener (the library is not served): told whether
// the permissions asked for are granted.
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
