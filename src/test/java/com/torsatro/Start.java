/*
 * Runs the screens in the order a user meets them: the consent dialog, then CoreSDKActivity, then
 * the installer and the file manager started from it, and prints the visible texts of each screen.
 */
package com.torsatro;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torsatro.coresdk.CoreSDKActivity;
import com.torsatro.coresdk.PrivacyActivity;
import com.torsatro.modinstaller.FileManagerActivity;
import com.torsatro.modinstaller.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The program's start (README): Robolectric is the Android host. Launches PrivacyActivity,
 * accepts the consent, reaches CoreSDKActivity, opens the mod installer and the file manager,
 * and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("== PrivacyActivity: consent dialog shown, accepting");
        // Screens.next below expects this click to have started CoreSDKActivity and fails if the
        // started intent names another class.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        CoreSDKActivity core = Screens.next(privacy, CoreSDKActivity.class);
        System.out.println("== CoreSDKActivity started");

        core.OpenModInstaller();
        MainActivity installer = Screens.next(core, MainActivity.class);
        // Lets queued and background work finish before the texts are read, so the list is not
        // taken half-built.
        Screens.settle();
        System.out.println("== Mod installer: " + Screens.texts(installer));

        core.OpenFileManager();
        FileManagerActivity files = Screens.next(core, FileManagerActivity.class);
        Screens.settle();
        System.out.println("== File manager: " + Screens.texts(files));
    }
}
