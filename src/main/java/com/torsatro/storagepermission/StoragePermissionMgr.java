/*
 * Static facade that holds one StoragePermission and forwards each call to it, so callers need no
 * instance. Init must run first, and each Init replaces the held instance along with any stored
 * APK path.
 */
package com.torsatro.storagepermission;

import android.app.Activity;
import android.content.Intent;

public class StoragePermissionMgr {
    private static StoragePermission Instance;
    public static void Init(Activity mainActivity)
    {
        Instance = new StoragePermission();
        Instance.Init(mainActivity);
    }
    public static void RequestStoragePermission()
    {
        Instance.RequestStoragePermission();
    }

    public static void RequestFileAction(String apkFilePath)
    {
        Instance.RequestFileAction(apkFilePath);
    }
    public static void OnHandleActivityResult(int requestCode, int resultCode, Intent data)
    {
        Instance.OnHandleActivityResult(requestCode, resultCode, data);
    }
}
