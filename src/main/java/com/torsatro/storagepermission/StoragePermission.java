/*
 * Drives two Android permission flows for a host activity: broad storage access, and installing an
 * APK from a file path. Init stores the activity, and every other method uses it. Requests that
 * open a system settings screen return through OnHandleActivityResult, to which the host must
 * forward its activity results. That method matches the request code and re-checks the permission
 * itself. An APK install stores its path first so the install can resume once the unknown-sources
 * grant comes back.
 */
package com.torsatro.storagepermission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

public class StoragePermission {
    /**
     * Distinct request codes let OnHandleActivityResult tell which flow a returning result belongs
     * to.
     */
    private static final int STORAGE_REQUEST_CODE = 1024;
    private static final int INSTALL_UNKNOWN_APPS_REQUEST_CODE = 1234;
    private static final int INSTALL_APK_REQUEST_CODE = 5678;

    /**
     * Init must run before any other method, since each one uses this activity.
     */
    private Activity mainActivity = null;

    /**
     * Kept between RequestFileAction and the later unknown-sources result so the install can
     * resume with the same path.
     */
    private String apkFilePath;

    public void Init(Activity unityMainActivity)
    {
        mainActivity = unityMainActivity;
    }
    public void RequestStoragePermission() {
        // On Android 11 and later, all-files access is granted on a settings screen; older
        // versions use the runtime read and write permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                Toast.makeText(mainActivity, "已获得SD卡读写权限，外部模组文件夹启用成功。", Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                // The outcome arrives in OnHandleActivityResult under STORAGE_REQUEST_CODE.
                mainActivity.startActivityForResult(intent, STORAGE_REQUEST_CODE);
            }
        } else {
            // Both permissions must already be granted; if either is missing, both are requested
            // together.
            if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mainActivity, "已获得SD卡读写权限，外部模组文件夹启用成功。", Toast.LENGTH_LONG).show();
            } else {
                // This runtime dialog reports through the permission-result callback, not through
                // an activity result.
                ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
            }
        }
    }

    public void RequestFileAction(String apkFilePath)
    {
        this.apkFilePath = apkFilePath;
        // Without the install-unknown-apps grant, the user is sent to its settings screen first,
        // and the install is retried from OnHandleActivityResult.
        if (!mainActivity.getPackageManager().canRequestPackageInstalls()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + mainActivity.getPackageName()));
            mainActivity.startActivityForResult(intent, INSTALL_UNKNOWN_APPS_REQUEST_CODE);
        } else {
            installApk(apkFilePath);
        }
    }

    private void installApk(String filePath) {
        File file = new File(filePath);
        // A missing file only shows a short toast, and no intent is started.
        if (file.exists()) {
            // The authority is the package name plus ".fileProvider" and must match a FileProvider
            // declared by the app, or getUriForFile throws.
            Uri fileUri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileProvider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            // Lets the installer read the content URI, which it could not open otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mainActivity.startActivityForResult(intent, INSTALL_APK_REQUEST_CODE);
        } else {
            Toast.makeText(mainActivity, "APK file not found", Toast.LENGTH_SHORT).show();
        }
    }


    public void OnHandleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Checked only on Android 11 and later, where this code came from the settings screen;
        // resultCode is ignored and the access itself is queried.
        if (requestCode == STORAGE_REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                Toast.makeText(mainActivity, "已获得SD卡读写权限，外部模组文件夹启用成功。", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mainActivity, "无法获得SD卡读写权限。", Toast.LENGTH_LONG).show();
            }
        }

        if (requestCode == INSTALL_UNKNOWN_APPS_REQUEST_CODE) {
            // The settings screen answers RESULT_CANCELED on back even after a grant, so the
            // permission itself is checked; without it only a toast is shown.
            if (mainActivity.getPackageManager().canRequestPackageInstalls()) {
                installApk(apkFilePath);
            } else {
                Toast.makeText(mainActivity, "Permission denied to install unknown apps", Toast.LENGTH_SHORT).show();
            }
        }

    }
}
