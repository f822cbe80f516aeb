/*
 * Calls each host entry point of CoreSDKActivity once, then GameHost, ExitInfo and
 * PlayBillingBridge, and prints each outcome without asserting it. After each call that may open a
 * screen, started takes the activity's next started intent and the latest toast, so each printout
 * shows only what that call did. The billing part waits for three callback answers before it
 * abandons the bridge and lets queued work finish.
 */
package com.torsatro;

import android.content.Intent;
import android.graphics.Bitmap;

import com.torsatro.coresdk.CoreSDKActivity;
import com.torsatro.gamehost.ExitInfo;
import com.torsatro.gamehost.GameHost;
import com.torsatro.gamehost.PlayBillingBridge;
import com.torsatro.gamehost.PlayBillingCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The README's host example: does what the game engine's host does with CoreSDKActivity and the
 * gamehost classes, and prints each result. Robolectric is the Android host; the billing client
 * finds no Play service here, so it answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard"); // the device's shared storage
        // Registered ahead of SaveImageToGallery so that its media-store inserts reach this
        // provider and their content lands under the temp folder.
        MediaStoreStandIn gallery = MediaStoreStandIn.register(Files.createTempDirectory("gallery").toFile());
        CoreSDKActivity core = Robolectric.buildActivity(CoreSDKActivity.class).setup().get();

        core.OpenModInstaller();
        started("OpenModInstaller", core);
        core.OpenFileManager();
        started("OpenFileManager", core);
        core.OpenModFile();
        started("OpenModFile", core);
        core.RequestStoragePermission();
        started("RequestStoragePermission", core);
        // The APK file is never written; only the intent started and the toast shown are printed.
        core.RequestFileAction(new File(core.getCacheDir(), "update.apk").getPath());
        started("RequestFileAction", core);

        File image = new File(core.getCacheDir(), "shot.png");
        // Writes a real 4x4 PNG, and try-with-resources closes the stream before the save reads
        // the file.
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // gallery.file(0) takes this as the provider's first insert and builds the file path from
        // row 0's RELATIVE_PATH and DISPLAY_NAME, so the printed length is what the save copied.
        System.out.println("SaveImageToGallery: " + core.SaveImageToGallery(image.getPath(), "shot.png")
                + ", gallery holds " + gallery.file(0) + " (" + gallery.file(0).length() + " bytes)");
        System.out.println("GetShareableApkSize: " + core.GetShareableApkSize());
        System.out.println("ShareApk: " + core.ShareApk("Share"));
        started("ShareApk", core);
        core.InitFCM();

        core.EnableMouseCapture();
        // Runs queued main-looper work and short sleeps, so the capture request can take effect
        // before the polls.
        Screens.settle();
        // no mouse is attached to this host, so every poll reads the resting values
        System.out.println("Mouse: velX " + core.GetMouseVelX(0.5f) + ", velY " + core.GetMouseVelY(0.5f)
                + ", scroll " + core.GetMouseScroll() + ", buttons " + core.GetMouseButton_Primary()
                + " " + core.GetMouseButton_Secondary() + " " + core.GetMouseButton_Tertiary());
        core.DisableMouseCapture();
        core.OpenSafeBrowsing("https://example.org/");
        started("OpenSafeBrowsing", core);

        System.out.println("GameHost.getGameMode: " + GameHost.getGameMode(core));
        // Passes the mode the host just reported back in, so the call is tried with whatever mode
        // this host gives.
        System.out.println("GameHost.setGameState: " + GameHost.setGameState(core, false, GameHost.getGameMode(core)));
        System.out.println("GameHost.getThermalStatus: " + GameHost.getThermalStatus(core));
        System.out.println("GameHost.getThermalHeadroom: " + GameHost.getThermalHeadroom(core, 10));
        // The quotes make an empty report visible in the output.
        System.out.println("ExitInfo.describe: \"" + ExitInfo.describe(core, ExitInfo.myPid(), 0) + "\"");

        Map<String, String> answers = new HashMap<>();
        // Answers are keyed by jsonId, so a repeated id would overwrite an entry and the count of
        // three below would never be reached.
        PlayBillingBridge.init(core, new PlayBillingCallback() {
            @Override
            public void onResult(String jsonId, String resultJson) {
                answers.put(jsonId, resultJson);
                System.out.println("billing " + jsonId + ": " + resultJson);
            }

            @Override
            public void onUpdated() {
                System.out.println("billing: purchases updated");
            }
        });
        PlayBillingBridge.owned("owned-1");
        PlayBillingBridge.prices("prices-1", new String[] {"premium"});
        PlayBillingBridge.buy("buy-1", core, "premium", "account", "profile", "$0.99");
        // Polls up to 3000 times, about 10 ms apart, until owned, prices and buy have each
        // answered; on timeout it throws an AssertionError.
        Screens.await(() -> answers.size() == 3);
        // Settling after abandon lets any work the bridge queues while closing run before the test
        // ends.
        PlayBillingBridge.abandon();
        Screens.settle();
    }

    /**
     * getNextStartedActivity removes the intent it returns and the toast record is reset, so the
     * next call's printout holds only its own start and toast.
     */
    private static void started(String call, CoreSDKActivity core) {
        Intent next = Shadows.shadowOf(core).getNextStartedActivity();
        System.out.println(call + ": " + (next == null ? "started nothing" : "started " + next));
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }
}
