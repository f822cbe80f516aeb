/*
 * Stand-in for the game engine's host activity, which no registry serves. The engine is not
 * rebuilt: this activity only asks its subclass for the command line, as the engine does before
 * it starts, and shows one focused view where the engine would draw, so input and pointer capture
 * have a target.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class UnityPlayerActivity extends Activity {
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("UnityPlayerActivity", "command line: " + updateUnityCommandLineArguments(""));
        View player = new View(this);
        player.setFocusable(true);
        player.setFocusableInTouchMode(true);
        setContentView(player);
        player.requestFocus();
    }
}
