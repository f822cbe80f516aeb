package com.torsatro.coresdk;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.games.vkquality.VKQuality;
import com.unity3d.player.UnityPlayerActivity;
import com.torsatro.coresdk.utils.ApkShareProvider;
import com.torsatro.coresdk.utils.GalleryUtil;
import com.torsatro.coresdk.utils.MainLogUtil;
import com.torsatro.coresdk.vendor.CrashVendor;
import com.torsatro.coresdk.vendor.FcmVendor;
import com.torsatro.coresdk.vendor.ModInstallerVendor;
import com.torsatro.coresdk.vendor.StoragePermissionVendor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Picks the graphics API from a local config file before the Unity player starts. Its public
 * methods pass work to the vendor and util helpers and log when each call finishes.
 */
public class CoreSDKActivity extends UnityPlayerActivity {
    private static final int OVERRIDE_NONE = 0;
    private static final int PREFER_GLES = 1;
    private static final int PREFER_VULKAN = 2;
    private static final int FORCE_VULKAN = 3;

    private View inputView;
    private OnCapturedPointerListener onCapturedPointerListener;
    private int apiOverride = OVERRIDE_NONE;

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {

        String apiArgs = "-force-gles";

        if (this.apiOverride == PREFER_VULKAN ||
                this.apiOverride == FORCE_VULKAN) {
            apiArgs = "-force-vulkan";
        }

        if (cmdLine != null && !cmdLine.isEmpty()) apiArgs = cmdLine + " " + apiArgs;
        MainLogUtil.Debug(apiArgs);
        return apiArgs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The config load and the Vulkan check must run before super.onCreate, so apiOverride is
        // settled before the base class sets up the player.
        CrashVendor.Init(this);
        LoadLocalConfig();
        CheckVkQuality();

        super.onCreate(savedInstanceState);

        ModInstallerVendor.Init(this);
        StoragePermissionVendor.Init(this);
        this.onCapturedPointerListener = new OnCapturedPointerListener();

        RequestNotifyPermission();

        MainLogUtil.Debug("Create Custom Activity");
    }

    /**
     * Only PREFER_VULKAN is checked. FORCE_VULKAN skips the check and always keeps Vulkan.
     */
    private void CheckVkQuality() {
        if (this.apiOverride != PREFER_VULKAN)
            return;

        VKQuality vkQuality = new VKQuality(this);
        int startResult = vkQuality.StartVkQuality("");

        if (startResult == 0) {
            int vkqualityResult = vkQuality.GetVkQuality();
            // results 0 to 2 keep Vulkan; anything else falls back to GLES
            if (vkqualityResult != 0
                    && vkqualityResult != 1
                    && vkqualityResult != 2) {
                MainLogUtil.Debug("Vulkan is not preferred. Fallback to GLES.");
                this.apiOverride = PREFER_GLES;
            } else {
                MainLogUtil.Debug("Vulkan is preferred. No more action is required.");
            }

            // Stop is called only after a successful start.
            vkQuality.StopVkQuality();
        } else {
            // A failed start leaves PREFER_VULKAN in place, so Vulkan is still used.
            MainLogUtil.Debug("VkQuality start failed with result: " + startResult);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MainLogUtil.Debug("Start Handle onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to both vendors, after the base class has handled it.
        StoragePermissionVendor.OnHandleActivityResult(requestCode, resultCode, data);
        ModInstallerVendor.OnHandleActivityResult(requestCode, resultCode, data);

        MainLogUtil.Debug("Complete Handle onActivityResult");
    }

    public void OpenModFile() {
        ModInstallerVendor.OpenModFile();
        MainLogUtil.Debug("Complete Handle OpenModFile");
    }

    public void OpenModInstaller() {
        ModInstallerVendor.OpenModInstaller();
        MainLogUtil.Debug("Complete Handle OpenModInstaller");
    }

    public void OpenFileManager() {
        ModInstallerVendor.OpenFileManager();
        MainLogUtil.Debug("Complete Handle OpenFileManager");
    }

    public void RequestStoragePermission() {
        StoragePermissionVendor.RequestStoragePermission();
        MainLogUtil.Debug("Complete Handle RequestStoragePermission");
    }

    public void RequestFileAction(String action) {
        StoragePermissionVendor.RequestFileAction(action);
        MainLogUtil.Debug("Complete Handle RequestFileAction");
    }

    public boolean SaveImageToGallery(String imagePath, String imageName) {
        boolean result = GalleryUtil.SaveImage(this, imagePath, imageName);
        MainLogUtil.Debug("Complete Handle SaveImageToGallery: " + result);
        return result;
    }

    /**
     * Returns -1 when the APK cannot be shared (split or unreadable install), otherwise its size
     * in bytes.
     */
    public long GetShareableApkSize() {
        File apk = ApkShareProvider.ShareableApk(this);
        return apk == null ? -1 : apk.length();
    }

    public boolean ShareApk(String chooserTitle) {
        boolean result = ApkShareProvider.Share(this, chooserTitle);
        MainLogUtil.Debug("Complete Handle ShareApk: " + result);
        return result;
    }

    public void InitFCM() {
        FcmVendor.Init(this);
        MainLogUtil.Debug("Complete Handle InitFCM");
    }

    /**
     * A missing external dir or config file leaves OVERRIDE_NONE, which means GLES. The match is a
     * case-sensitive substring check, and PREFER_VULKAN is tested before FORCE_VULKAN, so a file
     * holding both picks PREFER_VULKAN. A read error keeps the current value.
     */
    private void LoadLocalConfig() {
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            return;
        }

        String folderPath = dir.getAbsolutePath();
        String configFilePath = folderPath + File.separator + "custom_graphic_api_v2.txt";
        File configFile = new File(configFilePath);

        if (configFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(configFile);
                InputStreamReader isr = new InputStreamReader(fis);
                // The file is read in chunks of up to 100 chars until read returns no more data.
                char[] buf = new char[100];
                int len;
                String content = "";
                while ((len = isr.read(buf)) > 0) {
                    content += String.copyValueOf(buf, 0, len);
                }
                isr.close();
                fis.close();

                if (content.contains("PREFER_VULKAN")) {
                    this.apiOverride = PREFER_VULKAN;
                } else if (content.contains("FORCE_VULKAN")) {
                    this.apiOverride = FORCE_VULKAN;
                } else if (content.contains("GLES")) {
                    this.apiOverride = PREFER_GLES;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread and captures on whichever view has focus at that moment, or on the
     * window's decor view when none has. That view is kept for DisableMouseCapture.
     */
    public void EnableMouseCapture() {
        this.runOnUiThread(() -> {
            this.inputView = getWindow().getCurrentFocus();
            if (this.inputView == null) this.inputView = getWindow().getDecorView();
            this.inputView.setOnCapturedPointerListener(this.onCapturedPointerListener);
            this.inputView.requestPointerCapture();

            MainLogUtil.Debug("Enable Mouse Capture");
        });

    }

    /**
     * Releases capture on the view saved by the last EnableMouseCapture. Any exception, including
     * having no saved view, is logged and not thrown.
     */
    public void DisableMouseCapture() {

        this.runOnUiThread(() -> {
            try {
                this.inputView.releasePointerCapture();
            } catch (Exception e) {
                MainLogUtil.Debug("failed to relase the input view:" + e.getMessage());
            }

            MainLogUtil.Debug("Disable Mouse Catpure");

        });
    }

    /**
     * Returns the current velocity, then decays the stored value for the next poll. For example,
     * velX 2 with damping 0.5 returns 2 and stores 1, then returns 1 and stores 0.5. A stored
     * value within 0.001 of 0, either way, is reset to 0.
     */
    public float GetMouseVelX(float damping) {
        float result = this.onCapturedPointerListener.velX;
        this.onCapturedPointerListener.velX *= damping;

        if (Math.abs(this.onCapturedPointerListener.velX) <= 0.001f) {
            this.onCapturedPointerListener.velX = 0;
        }

        return result;
    }

    public float GetMouseVelY(float damping) {
        float result = this.onCapturedPointerListener.velY;
        this.onCapturedPointerListener.velY *= damping;

        if (Math.abs(this.onCapturedPointerListener.velY) <= 0.001f) {
            this.onCapturedPointerListener.velY = 0;
        }

        return result;
    }

    /**
     * Read-and-clear: each scroll value is reported only once.
     */
    public float GetMouseScroll() {
        float result = this.onCapturedPointerListener.scroll;
        this.onCapturedPointerListener.scroll = 0;

        return result;
    }

    /**
     * A press latched in primaryButton_Down is reported once even if the button was released
     * before this poll. After that the live held state is returned. The same rule applies to the
     * other two buttons.
     */
    public boolean GetMouseButton_Primary() {
        if (this.onCapturedPointerListener.primaryButton_Down) {
            this.onCapturedPointerListener.primaryButton_Down = false;
            return true;
        }

        return this.onCapturedPointerListener.primaryButton;
    }

    public boolean GetMouseButton_Secondary() {
        if (this.onCapturedPointerListener.secondaryButton_Down) {
            this.onCapturedPointerListener.secondaryButton_Down = false;
            return true;
        }

        return this.onCapturedPointerListener.secondaryButton;
    }

    public boolean GetMouseButton_Tertiary() {
        if (this.onCapturedPointerListener.tertiaryButton_Down) {
            this.onCapturedPointerListener.tertiaryButton_Down = false;
            return true;
        }

        return this.onCapturedPointerListener.tertiaryButton;
    }

    /**
     * Tries a Custom Tab first. If no app can view the url either, nothing opens and no error is
     * raised.
     */
    public void OpenSafeBrowsing(String url) {
        try {
            CustomTabsIntent builder = new CustomTabsIntent.Builder().build();
            builder.launchUrl(this, Uri.parse(url));
        } catch (Exception e) {
            // fall back to any app that can view the url
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(this.getPackageManager()) != null) {
                this.startActivity(intent);
            }
        }
    }

    /**
     * A request is made only on API 33 and up, and only when the permission is not granted. Below
     * 33 nothing is requested. Exceptions are printed, not thrown.
     */
    private void RequestNotifyPermission() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                final int POST_NOTIFICATIONS_ID = 111;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(this,
                            new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
                            POST_NOTIFICATIONS_ID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
