/*
 * Exposes game mode, game state and thermal readings as static calls. Each call first checks
 * SDK_INT, then gets the service from the given Context and answers with a fallback value (0,
 * false, -1 or NaN) if the API level is too low or the service is null. Only the two GameManager
 * calls also catch RuntimeException.
 */
package com.torsatro.gamehost;

import android.app.GameManager;
import android.app.GameState;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

/**
 * Thin wrapper around GameManager and the PowerManager thermal API. All methods are guarded by
 * API level and return a fallback value where the feature is unavailable.
 */
public final class GameHost {

    private static final String TAG = "GameHost";

    // Same value as GameManager.GAME_MODE_UNSUPPORTED, declared here so it can be read pre-S.
    public static final int GAME_MODE_UNSUPPORTED = 0;

    public static int getGameMode(Context ctx) {
        // GameManager exists only from API 31, so older devices get the fallback without touching
        // the class.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return GAME_MODE_UNSUPPORTED;
        try {
            GameManager gm = ctx.getSystemService(GameManager.class);
            return gm != null ? gm.getGameMode() : GAME_MODE_UNSUPPORTED;
        } catch (RuntimeException e) {
            Log.w(TAG, "getGameMode: " + e);
            return GAME_MODE_UNSUPPORTED;
        }
    }

    public static boolean setGameState(Context ctx, boolean isLoading, int gameMode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        try {
            GameManager gm = ctx.getSystemService(GameManager.class);
            if (gm == null) return false;
            // The GameState constructor and setGameState need API 33; true only means the call
            // returned without throwing.
            gm.setGameState(new GameState(isLoading, gameMode));
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "setGameState: " + e);
            return false;
        }
    }

    public static final int THERMAL_STATUS_UNSUPPORTED = -1;
    /**
     * getCurrentThermalStatus needs API 29, and its result is returned unchanged.
     */
    public static int getThermalStatus(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return THERMAL_STATUS_UNSUPPORTED;
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        return pm != null ? pm.getCurrentThermalStatus() : THERMAL_STATUS_UNSUPPORTED;
    }

    public static float getThermalHeadroom(Context ctx, int forecastSeconds) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return Float.NaN;
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        // forecastSeconds is passed through unchanged; a null PowerManager gives NaN, the same
        // value used below API 30.
        return pm != null ? pm.getThermalHeadroom(forecastSeconds) : Float.NaN;
    }
}
