/*
 * Checks the host entry points of CoreSDKActivity under Robolectric, using a fresh activity built
 * by core() in each test and shared storage added before each test. Results are read from shadows:
 * started intents, results fed back with receiveResult, toasts, logs and the media-store provider.
 * Some tests build the activity more than once, so that state kept from one start, such as the
 * consent, the graphics config or the exit record, shows in the next.
 */
package com.torsatro.coresdk;

import static com.torsatro.Screens.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.torsatro.MediaStoreStandIn;
import com.torsatro.Screens;
import com.torsatro.modinstaller.ModPathUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CoreSdkTest {
    /**
     * Runs before every test, so code that looks for external storage finds a directory.
     */
    @Before
    public void sharedStorage() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    private static CoreSDKActivity core() {
        return Robolectric.buildActivity(CoreSDKActivity.class).setup().get();
    }

    @Test
    public void privacyConsentGatesTheGame() {
        PrivacyActivity first = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.settle();
        assertTrue(first.isFinishing());
        assertNull(shadowOf(first).getNextStartedActivity());

        // A second launch still shows the dialog, so declining kept no consent.
        PrivacyActivity again = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.next(again, CoreSDKActivity.class);

        // Clearing the dialog record lets the null check below show that the third launch, after
        // one acceptance, shows no dialog and goes straight on.
        ShadowDialog.reset();
        PrivacyActivity later = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        Screens.next(later, CoreSDKActivity.class);
    }

    @Test
    public void graphicsConfigPicksTheApi() throws Exception {
        // The config is read from the app's external files dir; with no file present, the result
        // is -force-gles.
        File config = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "custom_graphic_api_v2.txt");
        assertEquals("-force-gles", core().updateUnityCommandLineArguments(""));
        write(config, "FORCE_VULKAN");
        // Each core() builds a new activity, so the rewritten file is read again.
        assertEquals("-force-vulkan", core().updateUnityCommandLineArguments(""));
        // VkQuality finds no Vulkan hardware on this host, so a preference falls back to GLES
        write(config, "FORCE_VULKAN PREFER_VULKAN");
        assertEquals("-force-gles", core().updateUnityCommandLineArguments(""));
        // Declaring a Vulkan hardware feature makes the same PREFER_VULKAN config pick Vulkan, so
        // the preference depends on what the device reports.
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
        vulkan.version = 0x401000;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(vulkan);
        assertEquals("-force-vulkan", core().updateUnityCommandLineArguments(""));
    }

    @Test
    public void hostCallsStartScreensAndPickedModIsInstalled() throws Exception {
        CoreSDKActivity core = core();
        core.OpenModInstaller();
        assertEquals("com.torsatro.modinstaller.MainActivity",
                shadowOf(core).getNextStartedActivity().getComponent().getClassName());
        core.OpenFileManager();
        assertEquals("com.torsatro.modinstaller.FileManagerActivity",
                shadowOf(core).getNextStartedActivity().getComponent().getClassName());

        core.OpenModFile();
        // The pick is started for a result, and receiveResult below hands back the chosen file's
        // Uri as if the user had picked it.
        IntentForResult pick = shadowOf(core).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        File picked = write(new File(core.getCacheDir(), "Tiger.modpack"), "tank");
        shadowOf(core).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File installed = new File(ModPathUtil.getInstallsPath(core), "Tiger.modpack");
        // The copy may finish later than the result call, so the test polls for the file; 4 is the
        // byte length of "tank".
        Screens.await(installed::isFile);
        assertEquals(4, installed.length());
    }

    @Test
    public void storagePermissionAndApkInstall() throws Exception {
        CoreSDKActivity core = core();
        core.RequestStoragePermission();
        // With no app-op mode set, the first request is expected to succeed at once and toast
        // without opening settings.
        assertEquals("已获得SD卡读写权限，外部模组文件夹启用成功。", ShadowToast.getTextOfLatestToast());
        // With the op set to MODE_ERRORED, the next request is expected to open the all-files
        // settings screen with request code 1024.
        shadowOf(core.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), core.getPackageName(), AppOpsManager.MODE_ERRORED);
        core.RequestStoragePermission();
        IntentForResult settings = shadowOf(core).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        assertEquals(1024, settings.requestCode);
        // A canceled return while access is still denied gives the second toast.
        shadowOf(core).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("无法获得SD卡读写权限。", ShadowToast.getTextOfLatestToast());

        File apk = write(new File(core.getExternalFilesDir(null), "update.apk"), "apk");
        // The install first asks for the unknown-sources permission, which this host has not
        // granted, so a settings screen opens.
        core.RequestFileAction(apk.getPath());
        IntentForResult unknownSources = shadowOf(core).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknownSources.intent.getAction());
        shadowOf(core).receiveResult(unknownSources.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Permission denied to install unknown apps", ShadowToast.getTextOfLatestToast());
        // granted in settings, then back, which answers RESULT_CANCELED
        shadowOf(core.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(core).receiveResult(unknownSources.intent, Activity.RESULT_CANCELED, null);
        // Once the permission is granted, the same canceled result leads straight to a view intent
        // for the file through the app's fileProvider authority, typed as an APK.
        Intent install = shadowOf(core).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(core.getPackageName() + ".fileProvider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void savesImageToGallery() throws Exception {
        // Registered before the save, so the activity's inserts reach this provider.
        MediaStoreStandIn gallery = MediaStoreStandIn.register(Files.createTempDirectory("gallery").toFile());
        CoreSDKActivity core = core();
        File shot = write(new File(core.getCacheDir(), "Shot.PNG"), "png bytes");
        // The upper-case .PNG name is expected to give image/png, and IS_PENDING back at 0 shows
        // the row was finished after the copy.
        assertTrue(core.SaveImageToGallery(shot.getPath(), "Album"));
        assertEquals("image/png", gallery.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(0, (int) gallery.rows.get(0).getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("png bytes", new String(Files.readAllBytes(gallery.file(0).toPath()), "UTF-8"));
        // A source file that does not exist makes the save return false.
        assertFalse(core.SaveImageToGallery(new File(core.getCacheDir(), "gone.jpg").getPath(), "Album"));
    }

    @Test
    public void sharesTheApkThroughItsProvider() throws Exception {
        CoreSDKActivity core = core();
        // The activity's own base APK is what gets measured and shared.
        File apk = new File(core.getApplicationInfo().sourceDir);
        assertEquals(apk.length(), core.GetShareableApkSize());
        assertTrue(core.ShareApk("Send"));
        Intent chooser = shadowOf(core).getNextStartedActivity();
        // ShareApk starts a chooser; the send intent sits in its EXTRA_INTENT and carries the Uri
        // as EXTRA_STREAM.
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(core.getPackageName() + ".apkshare", uri.getAuthority());
        // The .apkshare provider must report the APK's full size and serve its exact bytes.
        try (Cursor cursor = core.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(apk.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = core.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }

        // Once a split APK is listed, the size reads -1 and ShareApk returns false.
        core.getApplicationInfo().splitSourceDirs = new String[] {apk.getPath()};
        assertEquals(-1, core.GetShareableApkSize());
        assertFalse(core.ShareApk("Send"));
    }

    @Test
    public void mouseCaptureReportsMotionScrollAndButtons() throws Exception {
        CoreSDKActivity core = core();
        core.EnableMouseCapture();
        Screens.settle();
        // The listener is read by reflection so events can be fed to it without a mouse.
        Field field = CoreSDKActivity.class.getDeclaredField("onCapturedPointerListener");
        field.setAccessible(true);
        OnCapturedPointerListener listener = (OnCapturedPointerListener) field.get(core);

        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 4;
        coords.y = 2;
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, -1);
        // First event: dx 4, dy 2, scroll -1 with the primary button held, so velX 4, velY 2,
        // scroll -1 and the primary _Down latch set. The second event has no motion and no
        // buttons: sums stay, primaryButton clears, but the latch stays true.
        listener.onCapturedPointer(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, MotionEvent.BUTTON_PRIMARY, 1, 1, 0, 0, 0, 0));
        listener.onCapturedPointer(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));

        // The asserts expect each poll to return the sum and keep it times the factor for the next
        // poll: 0.5 gives 4, then 2; with 0 nothing is kept, so velY reads 2, then 0.
        assertEquals(4f, core.GetMouseVelX(0.5f), 0f);
        assertEquals(2f, core.GetMouseVelX(0.5f), 0f);
        assertEquals(2f, core.GetMouseVelY(0f), 0f);
        assertEquals(0f, core.GetMouseVelY(0f), 0f);
        listener.velX = -2;
        // Setting velX to -2 directly gives -2, then -1 under the same halving.
        assertEquals(-2f, core.GetMouseVelX(0.5f), 0f);
        assertEquals(-1f, core.GetMouseVelX(0.5f), 0f);
        // Scroll and the primary press are used up by one read each, giving -1 then 0 and true
        // then false; secondary was never pressed.
        assertEquals(-1f, core.GetMouseScroll(), 0f);
        assertEquals(0f, core.GetMouseScroll(), 0f);
        assertTrue(core.GetMouseButton_Primary());
        assertFalse(core.GetMouseButton_Primary());
        assertFalse(core.GetMouseButton_Secondary());

        core.DisableMouseCapture();
        Screens.settle();

        // with no focused view the window's decor view takes the capture
        ((ViewGroup) core.findViewById(android.R.id.content)).getChildAt(0).setFocusable(false);
        // The content's first child is no longer focusable, so capture is enabled again with
        // nothing focused, and settling must not fail.
        assertNull(core.getCurrentFocus());
        core.EnableMouseCapture();
        Screens.settle();
    }

    @Test
    public void safeBrowsingOpensACustomTab() {
        CoreSDKActivity core = core();
        core.OpenSafeBrowsing("https://example.org/help");
        Intent tab = shadowOf(core).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://example.org/help", tab.getDataString());
        // The session extra is what turns this view intent into a Custom Tab launch.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void fcmInitCreatesTheChannel() {
        CoreSDKActivity core = core();
        core.InitFCM();
        // "default" is FcmVendor.CHANNEL_ID, the channel InitFCM creates.
        assertNotNull(core.getSystemService(NotificationManager.class).getNotificationChannel("default"));
    }

    @Test
    public void lastExitIsReportedOnTheNextStart() throws Exception {
        // Building the first activity records this start; the crash file under Crash_Reports is
        // then dated one second ahead of now.
        CoreSDKActivity first = core();
        File crash = write(new File(first.getExternalCacheDir(), "Crash_Reports/crash.txt"),
                "java.lang.IllegalStateException: boom");
        crash.setLastModified(System.currentTimeMillis() + 1000);
        // Clearing the log leaves only the second start's lines to search.
        ShadowLog.clear();
        // The second start reads that record and logs any report under the CoreSDK tag with the
        // prefix "Last exit: "; the loop keeps the last match.
        core();
        String report = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CoreSDK")) {
            if (item.msg.startsWith("Last exit: ")) report = item.msg;
        }
        assertNotNull(report);
        assertTrue(report, report.contains("\"javaTrace\":\"java.lang.IllegalStateException: boom\""));
        assertTrue(report, report.contains("\"reason\":\"CRASH\""));
        // The crash file is expected to be removed once it has been reported.
        assertEquals(0, crash.getParentFile().list().length);
    }

    @Test
    public void notificationPermissionIsRequestedOnAFreshInstall() {
        CoreSDKActivity core = core();
        // A fresh install asks for POST_NOTIFICATIONS on creation, with request code 111.
        assertEquals(111, shadowOf(core).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(core).getLastRequestedPermission().requestedPermissions);
    }
}
