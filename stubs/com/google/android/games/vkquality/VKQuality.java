/*
 * Stand-in for the Vulkan-quality library, which no registry serves. It judges from what the
 * device reports: 0 (Vulkan recommended) when the Vulkan 1.1 hardware feature is present,
 * otherwise 3 (use GLES). StartVkQuality answers 0 on success and -1 without a context.
 */
package com.google.android.games.vkquality;

import android.app.Activity;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

public class VKQuality {
    private static final int VULKAN_1_1 = 0x401000;

    private final Activity activity;
    private int quality = -1;

    public VKQuality(Activity activity) {
        this.activity = activity;
    }

    public int StartVkQuality(String dataFile) {
        if (activity == null) {
            return -1;
        }
        quality = 3;
        FeatureInfo[] features = activity.getPackageManager().getSystemAvailableFeatures();
        for (FeatureInfo feature : features != null ? features : new FeatureInfo[0]) {
            if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(feature.name)
                    && feature.version >= VULKAN_1_1) {
                quality = 0;
            }
        }
        return 0;
    }

    public int GetVkQuality() {
        return quality;
    }

    public void StopVkQuality() {
        quality = -1;
    }
}
