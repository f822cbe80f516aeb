/*
 * Connects a host activity to a ModInstaller through static state, so Init must run before any
 * other method. Init builds one ProgressUi and passes the installer a listener: onStarted shows
 * the stage and hands back that same ProgressUi as the progress sink, and onFinished dismisses it
 * and toasts the result. OnHandleActivityResult forwards the host's activity results so the
 * installer receives the file chosen through pickFile.
 */
package com.torsatro.coresdk.vendor;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.torsatro.modinstaller.FileManagerActivity;
import com.torsatro.modinstaller.FileOps;
import com.torsatro.modinstaller.MainActivity;
import com.torsatro.modinstaller.ModInstaller;
import com.torsatro.modinstaller.ProgressUi;

public class ModInstallerVendor {
    private static ModInstaller modInstaller;
    private static ProgressUi progressUi;
    private static Activity mainActivity;

    public static void Init(Activity activity){
        mainActivity = activity;

        progressUi = new ProgressUi(activity);

        modInstaller = new ModInstaller();
        modInstaller.init(activity, new ModInstaller.Listener() {
            @Override
            public FileOps.Progress onStarted(String stage) {
                // The show call is posted to the UI thread, so onStarted can be called from any
                // thread; the ProgressUi is returned at once, possibly before show has run.
                activity.runOnUiThread(() -> progressUi.show(stage));
                return progressUi;
            }
            @Override
            public void onFinished(String result) {
                progressUi.dismiss();
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            }
        });

    }
    public static void OpenModFile(){
        modInstaller.pickFile();
    }
    /**
     * Both Open methods start a screen from mainActivity, which Init must already have set.
     */
    public static void OpenModInstaller(){
        Intent intent = new Intent(mainActivity,MainActivity.class);
        mainActivity.startActivity(intent);
    }
    public static void OpenFileManager(){
        Intent intent = new Intent(mainActivity,FileManagerActivity.class);
        mainActivity.startActivity(intent);
    }

    public static void OnHandleActivityResult(int requestCode, int resultCode, Intent data){
        modInstaller.handleActivityResult(requestCode, resultCode, data);
    }
}
