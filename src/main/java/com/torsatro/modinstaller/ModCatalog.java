/*
 * Builds the installed-mods list by scanning the mod folder and removes an entry's files on
 * request. Package folders holding a package.json become Installed entries when directly under the
 * mod folder and Workshop entries when under workshop. Loose .modpack and .umodpack files in
 * Installs and workshop_local_dl_cache become Pending entries. Each entry records the folder,
 * marker or archive it came from, and uninstall deletes exactly those. A umod_ folder prefix or
 * .umodpack extension marks an entry as paid, which also decides the marker file's name.
 */
package com.torsatro.modinstaller;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Enumerates installed mods and uninstalls them.
 * All methods are blocking.
 */
public class ModCatalog {
    /**
     * Declaration order is also the display order: scan sorts by ordinal, so Installed comes
     * before Workshop, which comes before Pending.
     */
    public enum State { Installed, Workshop, Pending }

    /** A single mod entry as shown in the installed-mods list. */
    public static class ModEntry {
        public String displayName;
        public String author;
        public int version;
        public boolean paid;
        public boolean removable;
        public State state;
        /** Total size in bytes. */
        public long size;
        /** Extracted package directory, when applicable. */
        public File folder;
        /** Marker file (.installed / .uinstalled), when applicable. */
        public File marker;
        /** Queued archive file awaiting install, when applicable. */
        public File archive;
    }

    private static final String INSTALLS_DIR = "Installs";
    private static final String WORKSHOP_DIR = "workshop";
    private static final String WORKSHOP_LOCAL_CACHE_DIR = "workshop_local_dl_cache";
    private static final String PAID_PREFIX = "umod_";
    private static final String PACKAGE_JSON = "package.json";
    /**
     * Larger manifests are not parsed; the entry keeps its folder-derived name and gets no author
     * or version.
     */
    private static final int MAX_MANIFEST_BYTES = 512 * 1024;

    /** Enumerates every installed mod. Empty if storage is unavailable. */
    public static List<ModEntry> scan(Context context) {
        List<ModEntry> mods = new ArrayList<>();
        File modPath = ModPathUtil.getModPath(context);
        if (modPath == null || !modPath.isDirectory()) {
            return mods;
        }
        // Installs holds both the install markers for top-level packages and queued archives.
        File installsPath = new File(modPath, INSTALLS_DIR);
        // Packages are read from the mod folder itself. Its own Installs or workshop subfolders
        // are listed only if they happen to contain a package.json.
        collectPackages(modPath, State.Installed, true, installsPath, mods);
        collectPackages(new File(modPath, WORKSHOP_DIR), State.Workshop, false, null, mods);
        collectQueued(installsPath, mods);
        collectQueued(new File(modPath, WORKSHOP_LOCAL_CACHE_DIR), mods);
        // Entries are grouped by state, then sorted by name ignoring case. For example, Installed
        // "beta" comes before Installed "Gamma", and both precede any Workshop entry.
        Collections.sort(mods, (a, b) -> {
            if (a.state != b.state) {
                return a.state.ordinal() - b.state.ordinal();
            }
            return a.displayName.compareToIgnoreCase(b.displayName);
        });
        return mods;
    }

    /** Removes an entry's files. Returns false if it is non-removable or remains. */
    public static boolean uninstall(ModEntry mod) {
        if (!mod.removable) {
            return false;
        }
        boolean ok = true;
        // The non-short-circuit &= still attempts the archive and marker deletes after an earlier
        // failure. The result is true only if every present file went away.
        if (mod.folder != null && mod.folder.exists()) {
            ok = FileOps.deleteRecursive(mod.folder);
        }
        if (mod.archive != null && mod.archive.exists()) {
            ok &= mod.archive.delete();
        }
        if (mod.marker != null && mod.marker.exists()) {
            ok &= mod.marker.delete();
        }
        return ok;
    }

    /** Parses every package directory directly beneath dir. */
    private static void collectPackages(
        File dir, State state, boolean removable, File markerDir, List<ModEntry> out
    ) {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            File manifest = new File(entry, PACKAGE_JSON);
            if (!entry.isDirectory() || !manifest.isFile()) {
                continue;
            }
            ModEntry mod = new ModEntry();
            mod.state = state;
            mod.removable = removable;
            // A folder such as umod_castle is marked paid and first displayed as castle. A
            // manifest name, when present, replaces that.
            mod.paid = entry.getName().startsWith(PAID_PREFIX);
            mod.folder = entry;
            mod.size = FileOps.sizeOf(entry);
            mod.displayName = mod.paid ? entry.getName().substring(PAID_PREFIX.length()) : entry.getName();
            readManifest(manifest, mod);
            if (markerDir != null) {
                // markerDir is null for workshop packages, so their marker stays null.
                mod.marker = findMarker(markerDir, entry.getName(), mod.paid);
            }
            out.add(mod);
        }
    }

    /** Lists queued archives that have not been installed yet. */
    private static void collectQueued(File dir, List<ModEntry> out) {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            if (!entry.isFile()) {
                continue;
            }
            // The extension match ignores case. For example, Castle.UModPack is paid and shown as
            // Castle, while other files are skipped.
            String name = entry.getName().toLowerCase();
            boolean paid = name.endsWith(".umodpack");
            if (!paid && !name.endsWith(".modpack")) {
                continue;
            }
            ModEntry mod = new ModEntry();
            mod.state = State.Pending;
            mod.removable = true;
            mod.paid = paid;
            mod.displayName = stripExtension(entry.getName());
            mod.size = entry.length();
            mod.archive = entry;
            out.add(mod);
        }
    }

    /** Reads a manifest's display metadata. Errors are tolerated. */
    private static void readManifest(File manifest, ModEntry mod) {
        if (manifest.length() > MAX_MANIFEST_BYTES) {
            return;
        }
        try {
            JSONObject json = new JSONObject(readText(manifest));
            String name = json.optString("modName", "");
            // localizedModName.defaultName overrides modName when present. An empty result keeps
            // the name taken from the folder.
            JSONObject localized = json.optJSONObject("localizedModName");
            if (localized != null) {
                name = localized.optString("defaultName", name);
            }
            if (!name.isEmpty()) {
                mod.displayName = name;
            }
            // A missing author becomes "" and a missing modVersion becomes 0, which the list's
            // Info treats as no author line.
            mod.author = json.optString("author", "");
            mod.version = json.optInt("modVersion", 0);
        } catch (Exception error) {
            Log.w("ModCatalog", "Unreadable manifest at " + manifest.getAbsolutePath(), error);
        }
    }

    private static String readText(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // Bytes are decoded as UTF-8 only after the whole file is read, so multi-byte
            // characters split across buffer chunks are not broken.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Finds the marker paired with a package folder, or null if it does not exist. */
    private static File findMarker(File markerDir, String folderName, boolean paid) {
        // For example, paid folder umod_castle pairs with castle.uinstalled, and free folder
        // castle pairs with castle.installed.
        String stem = paid ? folderName.substring(PAID_PREFIX.length()) : folderName;
        File marker = new File(markerDir, stem + (paid ? ".uinstalled" : ".installed"));
        return marker.exists() ? marker : null;
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a name that only starts with a dot whole, so .modpack stays
        // .modpack, while a.b.modpack becomes a.b.
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
