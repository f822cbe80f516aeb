/*
 * Resolves the app-specific external "mods" and "mods/Installs" folders and reports a mod's state
 * by file existence. A "<name>.modpack" under Installs is checked before a plain "<name>" entry
 * under mods, so Downloaded wins when both exist, and NoFolder is returned when the mods folder
 * itself is missing.
 */
package com.torsatro.modinstaller;

import android.content.Context;

import java.io.File;

public class ModPathUtil {
    public static File getModPath(Context context) {
        return context.getExternalFilesDir("mods");
    }
    
    public static File getInstallsPath(Context context) {
        return context.getExternalFilesDir("mods/Installs");
    }
    
    public static FileState getModFileState(Context context, String modName) {
        File modPath = getModPath(context);
        
        if (!modPath.exists()) {
            return FileState.NoFolder;
        }
        
        File downloadedFile = new File(modPath + "/Installs/" + modName + ".modpack");
        File installedFile = new File(modPath + "/" + modName);
        
        if (downloadedFile.exists()) {
            return FileState.Downloaded;
        } else if (installedFile.exists()) {
            return FileState.Installed;
        } else {
            return FileState.NoFile;
        }
    }
    
    public enum FileState {
        NoFolder,
        NoFile, 
        Downloaded,
        Installed
    }
}
