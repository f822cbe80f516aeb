package com.torsatro.coresdk.vendor;

import android.app.Activity;
import android.content.Intent;

import com.torsatro.storagepermission.StoragePermissionMgr;

/**
 * Static entry point for the host. Init must run before any other method; the work is done by
 * StoragePermissionMgr.
 */
public class StoragePermissionVendor {
    public static void Init(Activity activity) {
        StoragePermissionMgr.Init(activity);
    }

    public static void RequestStoragePermission() {
        StoragePermissionMgr.RequestStoragePermission();
    }

    /**
     * action is the path of the APK to install.
     */
    public static void RequestFileAction(String action) {
        StoragePermissionMgr.RequestFileAction(action);
    }

    public static void OnHandleActivityResult(int requestCode, int resultCode, Intent data) {
        StoragePermissionMgr.OnHandleActivityResult(requestCode, resultCode, data);
    }
}
