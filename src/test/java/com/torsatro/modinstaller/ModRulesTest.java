/*
 * Checks the non-UI rules behind the installer: how a mod's file state is judged, how install
 * names are normalized, how the mod catalog is built and uninstalled, and how the FileOps helpers
 * walk, copy, zip, unzip and format sizes. It runs under Robolectric only to get a real Context
 * and external files folder. Cancellation is driven by cancelAfter, a Progress that counts
 * reports, so each test can stop a copy or zip at a known point and expect InterruptedException.
 */
package com.torsatro.modinstaller;

import static com.torsatro.modinstaller.ModInstallerScreensTest.read;
import static com.torsatro.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ModRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Progress that cancels once it has seen the given number of reports. */
    private static FileOps.Progress cancelAfter(int reports) {
        // isCancelled turns true once seen reaches reports: cancelAfter(0) is cancelled before any
        // report, and cancelAfter(1) right after the first.
        return new FileOps.Progress() {
            int seen;

            @Override
            public void onProgress(String name, long done, long total) {
                seen++;
            }

            @Override
            public boolean isCancelled() {
                return seen >= reports;
            }
        };
    }

    @Test
    public void modFileStatePrefersTheDownload() throws Exception {
        File mods = new File(context.getExternalFilesDir(null), "mods");
        // State goes NoFile, then Installed once mods/Tiger exists, then Downloaded once
        // Installs/Tiger.modpack exists too, even though the folder is still there.
        assertEquals(ModPathUtil.FileState.NoFile, ModPathUtil.getModFileState(context, "Tiger"));
        write(new File(mods, "Tiger"), "");
        assertEquals(ModPathUtil.FileState.Installed, ModPathUtil.getModFileState(context, "Tiger"));
        write(new File(mods, "Installs/Tiger.modpack"), "");
        assertEquals(ModPathUtil.FileState.Downloaded, ModPathUtil.getModFileState(context, "Tiger"));
    }

    @Test
    public void installNamesAreNormalized() {
        // A " (n)" copy suffix is dropped and .installed maps to .modpack; the second case shows
        // that no space, several digits and an upper-case extension are handled too.
        assertEquals("Tank.modpack", ModInstaller.normalizeName("Tank (1).installed"));
        assertEquals("Tank.umodpack", ModInstaller.normalizeName("Tank(12).UINSTALLED"));
        // Other extensions, and a bracket holding no digits, keep the name as it is.
        assertEquals("a (1).tar.gz", ModInstaller.normalizeName("a (1).tar.gz"));
        assertEquals("Map (x).zip", ModInstaller.normalizeName("Map (x).zip"));
    }

    @Test
    public void catalogOrdersEntriesAndReadsManifests() throws Exception {
        File mods = ModPathUtil.getModPath(context);
        // localizedModName.defaultName is expected to win over modName, and the umod_ prefix marks
        // the entry as paid.
        write(new File(mods, "umod_zeta/package.json"), "{\"localizedModName\":{\"defaultName\":\"Zeta\"},\"modName\":\"z\"}");
        // A manifest that is not JSON falls back to the folder name, alpha, which pairs with the
        // marker below.
        write(new File(mods, "alpha/package.json"), "not json");
        write(new File(mods, "Installs/alpha.installed"), "");
        write(new File(mods, "Installs/Beta.UMODPACK"), "b");
        // Files in Installs that are not mod packages, and the empty folder below, are expected to
        // be left out of the list.
        write(new File(mods, "Installs/readme.txt"), "skip");
        write(new File(mods, "workshop/shared/package.json"), "{\"modName\":\"\"}");
        write(new File(mods, "workshop_local_dl_cache/.modpack"), "");
        new File(mods, "empty").mkdirs();

        List<ModCatalog.ModEntry> entries = ModCatalog.scan(context);
        String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++) names[i] = entries.get(i).displayName;
        // Expected order of the five entries; readme.txt and the empty folder are not among them.
        assertEquals(Arrays.asList("alpha", "Zeta", "shared", ".modpack", "Beta"), Arrays.asList(names));

        ModCatalog.ModEntry alpha = entries.get(0);
        assertEquals(new File(mods, "Installs/alpha.installed"), alpha.marker);
        assertFalse(alpha.paid);
        assertTrue(entries.get(1).paid);
        assertNull(entries.get(1).marker);
        assertEquals(ModCatalog.State.Workshop, entries.get(2).state);
        assertTrue(entries.get(4).paid);
        assertEquals(ModCatalog.State.Pending, entries.get(4).state);

        // Workshop entries cannot be uninstalled: the call returns false and the folder stays.
        assertFalse(ModCatalog.uninstall(entries.get(2)));
        assertTrue(new File(mods, "workshop/shared").exists());
        assertTrue(ModCatalog.uninstall(alpha));
        // Uninstalling a folder entry removes both its folder and its marker, and a pending entry
        // loses its archive.
        assertFalse(alpha.folder.exists() || alpha.marker.exists());
        assertTrue(ModCatalog.uninstall(entries.get(4)));
        assertFalse(entries.get(4).archive.exists());
    }

    @Test
    public void deleteAndSizeWalkTrees() throws Exception {
        File dir = Files.createTempDirectory("tree").toFile();
        write(new File(dir, "a/b/c.bin"), "123");
        write(new File(dir, "d.bin"), "45");
        // 3 bytes in a/b/c.bin plus 2 in d.bin give 5; a missing path counts as 0.
        assertEquals(5, FileOps.sizeOf(dir));
        assertEquals(0, FileOps.sizeOf(new File(dir, "missing")));
        assertTrue(FileOps.deleteRecursive(dir));
        assertFalse(dir.exists());
        // Deleting a tree that is already gone still returns true.
        assertTrue(FileOps.deleteRecursive(dir));
    }

    @Test
    public void copyStopsWhenCancelled() throws Exception {
        byte[] data = new byte[200 * 1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With null progress nothing cancels, and all 200 KiB arrive.
        FileOps.copy(new ByteArrayInputStream(data), out, "x", data.length, null);
        assertEquals(data.length, out.size());

        out.reset();
        try {
            FileOps.copy(new ByteArrayInputStream(data), out, "x", data.length, cancelAfter(1));
            fail("copy went on after a cancel");
        } catch (InterruptedException expected) {
            // The cancel is seen after the first report, when exactly one 64 KiB chunk of the 200
            // KiB has been written.
            assertEquals(64 * 1024, out.size());
        }
    }

    @Test
    public void zipAndUnzipRoundTrip() throws Exception {
        File base = Files.createTempDirectory("base").toFile();
        write(new File(base, "saves/s1.sav"), "one");
        write(new File(base, "replays/r.rep"), "two");
        new File(base, "replays/empty").mkdirs();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The missing "gone" entry is skipped, and the empty replays/empty folder is not recreated
        // on unzip, so the count is the two files.
        FileOps.zip(Arrays.asList(new File(base, "saves"), new File(base, "replays"), new File(base, "gone")),
                base, zip, null);

        File target = Files.createTempDirectory("target").toFile();
        assertEquals(2, FileOps.unzip(new ByteArrayInputStream(zip.toByteArray()), target, null));
        assertEquals("one", read(new File(target, "saves/s1.sav")));
        assertEquals("two", read(new File(target, "replays/r.rep")));
        assertFalse(new File(target, "replays/empty").exists());

        try {
            // With cancelAfter(0) the zip is cancelled before its first file.
            FileOps.zip(Arrays.asList(new File(base, "saves")), base, new ByteArrayOutputStream(), cancelAfter(0));
            fail("zip went on after a cancel");
        } catch (InterruptedException expected) {
        }
    }

    @Test
    public void unzipRefusesEntriesOutsideTheTarget() throws Exception {
        File parent = Files.createTempDirectory("slip").toFile();
        File target = new File(parent, "data");
        // "../data2/evil.txt" resolves to a sibling whose name starts with "data", so a plain
        // string-prefix check on the target path would let it through.
        for (String name : new String[] {"../evil.txt", "../data2/evil.txt"}) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry(name));
                out.write(1);
            }
            try {
                FileOps.unzip(new ByteArrayInputStream(zip.toByteArray()), target, null);
                fail(name + " was written");
            } catch (SecurityException expected) {
                // The refused entry must not be written anywhere before the exception.
                assertFalse(new File(target, name).exists());
            }
        }
    }

    @Test
    public void sizesAreFormattedByUnit() {
        // Fixing the default locale pins the decimal point used by the formatted sizes.
        Locale.setDefault(Locale.US);
        // Below 1024 bytes no decimals; 1536 is 1.5 KB; KB and MB take one decimal and GB two.
        assertEquals("1023 B", FileOps.formatSize(1023));
        assertEquals("1.5 KB", FileOps.formatSize(1536));
        assertEquals("2.0 MB", FileOps.formatSize(2L * 1024 * 1024));
        assertEquals("3.00 GB", FileOps.formatSize(3L * 1024 * 1024 * 1024));
    }
}
