/*
 * Drives the mod installer's screens under Robolectric: it builds each activity, clicks its
 * buttons, answers its dialogs and file pickers, then checks the on-screen text, the toasts and
 * the files left under the app's external files folder. Each test writes its fixtures beneath root
 * and opens a screen through open. After each action it lets Screens.settle or Screens.await run
 * before reading results, since install, import, export and restore results are awaited rather
 * than read right after the click. Pickers are answered by handing their last started request a
 * file URI, and dialogs by clicking a button on the latest one.
 */
package com.torsatro.modinstaller;

import static com.torsatro.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torsatro.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ModInstallerScreensTest {
    /**
     * Every fixture path and every expected file lives under this folder, so mods(), saves and
     * replays are all resolved against it.
     */
    private final File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);

    /**
     * Package-private and static so ModRulesTest can read written files back with the same UTF-8
     * decoding.
     */
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * setup() takes the activity through its start lifecycle, and the settle call afterwards lets
     * the screen fill its lists before the test reads them.
     */
    private static <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        Screens.settle();
        return activity;
    }

    /** The list row showing name, after a layout pass. */
    private static View row(Activity activity, int list, String name) {
        // The returned texts are dropped; RecyclerView rows exist as children only once laid out,
        // so the search must come after this call.
        Screens.texts(activity);
        RecyclerView view = activity.findViewById(list);
        // Only attached children are searched, so a row that is not laid out on screen ends in the
        // AssertionError below.
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (hasText(child, name)) return child;
        }
        throw new AssertionError("no row " + name);
    }

    private static boolean hasText(View view, String text) {
        // contentEquals is used because getText returns a CharSequence that need not be a String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (!(view instanceof android.view.ViewGroup)) return false;
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        // Depth-first: a row matches if any TextView nested anywhere inside it shows the exact
        // text.
        for (int i = 0; i < group.getChildCount(); i++) if (hasText(group.getChildAt(i), text)) return true;
        return false;
    }

    private static void confirm(int button) {
        // Always acts on the most recently shown dialog, so the button must be clicked before any
        // other dialog opens.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        Screens.settle();
    }

    private static String dialogMessage() {
        // The message text of the latest dialog, used to check the question a screen asks before
        // acting.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    /** Answers the picker that activity opened last with the given files. */
    private static void pick(Activity activity, File... files) {
        // Takes the pending picker request the activity started, so the test must click the button
        // that opens the picker first.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        // Needs at least one file, since both branches read files[0]. A single file travels as the
        // intent data; two or more travel as ClipData, the shape a multi-select picker returns.
        if (files.length == 1) {
            data.setData(Uri.fromFile(files[0]));
        } else {
            // The first URI seeds the clip and each later file is added as its own item, keeping
            // the picked order.
            ClipData clip = ClipData.newRawUri("picked", Uri.fromFile(files[0]));
            for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
            data.setClipData(clip);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        Screens.settle();
    }

    private static List<String> zipNames(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Collects entry names in stream order; entries are only listed, never extracted.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) names.add(entry.getName());
        }
        return names;
    }

    private File mods() {
        return new File(root, "mods");
    }

    @Test
    public void modListShowsItemsOrEmptyState() throws Exception {
        MainActivity empty = open(MainActivity.class);
        assertTrue(Screens.texts(empty).contains("No mods installed yet"));

        // The folder holds only this manifest, whose JSON text is 52 bytes long; the row below is
        // expected to show that size, the author and the version read from it.
        write(new File(mods(), "umod_Tiger/package.json"), "{\"modName\":\"Tiger II\",\"author\":\"Ann\",\"modVersion\":3}");
        // An archive waiting in Installs is expected to be listed as pending, with its 5-byte size
        // from the text "12345".
        write(new File(mods(), "Installs/Panther.modpack"), "12345");
        MainActivity list = open(MainActivity.class);
        List<String> texts = Screens.texts(list);
        assertFalse(texts.contains("No mods installed yet"));
        assertTrue(texts.toString(), texts.contains("Tiger II"));
        assertTrue(texts.toString(), texts.contains("Installed · 52 B · by Ann · v3"));
        // A key mark is expected somewhere among the texts while the umod_ folder is listed.
        assertTrue(texts.toString(), texts.contains("🔑"));
        assertTrue(texts.toString(), texts.contains("Waiting for the game · 5 B"));
        // The installed mod is expected to be listed ahead of the pending one.
        assertTrue(texts.indexOf("Tiger II") < texts.indexOf("Panther"));
    }

    @Test
    public void installsPickedFilesAndRejectsOthers() throws Exception {
        MainActivity main = open(MainActivity.class);
        File cache = main.getCacheDir();
        main.findViewById(R.id.pickFileBtn).performClick();
        // Two files picked at once: "Paid (2).uinstalled" is expected to land as Paid.umodpack,
        // with the copy suffix dropped and the extension mapped, as ModRulesTest checks for
        // normalizeName.
        pick(main, write(new File(cache, "Tiger.modpack"), "tiger"), write(new File(cache, "Paid (2).uinstalled"), "paid"));
        File installs = ModPathUtil.getInstallsPath(main);
        // Waits for the second, renamed file, because the install finishes after the pick returns.
        Screens.await(() -> new File(installs, "Paid.umodpack").isFile());
        assertEquals("tiger", read(new File(installs, "Tiger.modpack")));
        // A further settle lets the status text and list catch up once the files are on disk.
        Screens.settle();
        assertEquals("Installed 2 mods", ((TextView) main.findViewById(R.id.statusText)).getText().toString());
        assertTrue(Screens.texts(main).contains("Paid"));

        main.findViewById(R.id.pickFileBtn).performClick();
        // A plain text file is refused with a toast and nothing is copied.
        pick(main, write(new File(cache, "notes.txt"), "x"));
        assertEquals("notes.txt is not a mod package", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.pickFileBtn).performClick();
        // This archive name is expected to be refused as built for another platform.
        pick(main, write(new File(cache, "MapiOS.zip"), "x"));
        assertEquals("MapiOS.zip is built for another platform", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(installs, "notes.txt").exists());
        assertFalse(new File(installs, "MapiOS.zip").exists());

        // a mod file opened with the app installs at once; one already there asks first
        File again = write(new File(cache, "Tiger (1).installed"), "tiger v2");
        // Starting the activity with a VIEW intent for the file stands in for opening a mod file
        // with the app.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(again))).setup().get();
        Screens.settle();
        // "Tiger (1).installed" normalizes to Tiger.modpack, which the first pick already
        // installed, so the screen asks before overwriting.
        assertEquals("1 of the picked mods are already installed. Overwrite them?", dialogMessage());
        confirm(DialogInterface.BUTTON_POSITIVE);
        // The status names the normalized file, not the one that was opened.
        Screens.await(() -> "Installed Tiger.modpack".contentEquals(((TextView) opened.findViewById(R.id.statusText)).getText()));
        assertEquals("tiger v2", read(new File(installs, "Tiger.modpack")));
    }

    @Test
    public void uninstallRemovesTheModAndItsMarker() throws Exception {
        // write returns the file it wrote, so its parent is the mod folder that uninstall must
        // remove.
        File folder = write(new File(mods(), "Panther/package.json"), "{}").getParentFile();
        // The marker in Installs shares the mod's name and must be deleted along with the folder.
        File marker = write(new File(mods(), "Installs/Panther.installed"), "");
        MainActivity main = open(MainActivity.class);
        row(main, R.id.modRecyclerView, "Panther").findViewById(R.id.uninstallBtn).performClick();
        assertEquals("Uninstall Panther?", dialogMessage());
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertFalse(folder.exists());
        assertFalse(marker.exists());
        assertTrue(Screens.texts(main).contains("Uninstalled Panther"));
        // With the only mod gone, the list switches back to its empty state.
        assertTrue(Screens.texts(main).contains("No mods installed yet"));
    }

    @Test
    public void shortcutAndTutorialButtons() {
        MainActivity main = open(MainActivity.class);
        ShortcutManager shortcuts = main.getSystemService(ShortcutManager.class);
        // The shadow decides whether pinning is supported; the first click expects one pinned
        // shortcut with id "#1" that opens MainActivity.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        main.findViewById(R.id.shortcutBtn).performClick();
        assertEquals("#1", shortcuts.getPinnedShortcuts().get(0).getId());
        assertEquals(MainActivity.class.getName(),
                shortcuts.getPinnedShortcuts().get(0).getIntent().getComponent().getClassName());
        // When pinning is unsupported, the same button shows a toast instead.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        main.findViewById(R.id.shortcutBtn).performClick();
        assertEquals("This launcher cannot pin shortcuts", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.modBtn).performClick();
        // Expects the click to start ModTutorial and returns it, so the instruction text can be
        // read from that screen.
        ModTutorial tutorial = Screens.next(main, ModTutorial.class);
        assertTrue(Screens.texts(tutorial).contains(tutorial.getString(R.string.pick_file_instruction)));
        main.findViewById(R.id.fileManagerBtn).performClick();
        Screens.next(main, FileManagerActivity.class);
    }

    @Test
    public void fileManagerBrowsesWithShortcutsAndBack() throws Exception {
        write(new File(root, "saves/slot1.sav"), "save");
        // mkdirs leaves replays holding one empty folder, so saves and replays each hold one
        // child.
        new File(root, "replays/old").mkdirs();
        FileManagerActivity files = open(FileManagerActivity.class);
        List<String> texts = Screens.texts(files);
        // Folders are expected in name order, and each folder row shows its child count, here "1
        // items".
        assertTrue(texts.indexOf("replays") < texts.indexOf("saves"));
        assertTrue(texts.contains("1 items"));

        files.findViewById(R.id.shortcutModsBtn).performClick();
        // No mods folder was written in this test, so that shortcut only shows a toast.
        assertEquals("That folder does not exist yet", ShadowToast.getTextOfLatestToast());
        files.findViewById(R.id.shortcutSavesBtn).performClick();
        assertTrue(Screens.texts(files).contains("slot1.sav"));
        // "4 B" is the size of slot1.sav, whose text is "save".
        assertTrue(Screens.texts(files).contains("4 B"));
        files.findViewById(R.id.shortcutReplaysBtn).performClick();
        row(files, R.id.fileRecyclerView, "old").performClick();
        // The path of the open folder is shown on screen, and an empty folder shows its empty
        // message.
        assertTrue(Screens.texts(files).contains(new File(root, "replays/old").getPath()));
        assertTrue(Screens.texts(files).contains("This folder is empty"));
        // Two backs lead from replays/old to the root; a third back at the root closes the screen.
        files.onBackPressed();
        files.onBackPressed();
        assertTrue(Screens.texts(files).contains(root.getPath()));
        files.onBackPressed();
        assertTrue(files.isFinishing());
    }

    @Test
    public void multiSelectDeletes() throws Exception {
        write(new File(root, "a.txt"), "a");
        write(new File(root, "b.txt"), "b");
        write(new File(root, "keep.txt"), "k");
        FileManagerActivity files = open(FileManagerActivity.class);
        // A long press enters selection mode; after that a plain click adds a row to the selection
        // instead of opening it.
        row(files, R.id.fileRecyclerView, "a.txt").performLongClick();
        row(files, R.id.fileRecyclerView, "b.txt").performClick();
        assertTrue(Screens.texts(files).contains("2 selected"));
        files.findViewById(R.id.deleteSelectedBtn).performClick();
        assertEquals("Delete 2 items?", dialogMessage());
        // keep.txt was not selected, so only two files go and keep.txt stays.
        confirm(DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> "Deleted 2 items".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(root, "a.txt").exists());
        assertFalse(new File(root, "b.txt").exists());
        assertTrue(new File(root, "keep.txt").exists());

        // leaving selection mode with back clears the selection
        row(files, R.id.fileRecyclerView, "keep.txt").performLongClick();
        // In selection mode back only leaves the mode and hides the bar; the screen stays open.
        files.onBackPressed();
        assertEquals(View.GONE, files.findViewById(R.id.selectionBar).getVisibility());
        assertFalse(files.isFinishing());
    }

    @Test
    public void importCopiesIntoTheCurrentFolderAndAsksOnConflicts() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        FileManagerActivity files = open(FileManagerActivity.class);
        files.findViewById(R.id.importBtn).performClick();
        // Both files are copied into the folder on screen, the root, since no other folder was
        // opened.
        pick(files, write(new File(cache, "one.sav"), "1"), write(new File(cache, "two.sav"), "2"));
        Screens.await(() -> "Imported 2 files".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", read(new File(root, "two.sav")));

        // Rewrites the cached one.sav with "new" so the next import clashes with the "1" already
        // copied.
        write(new File(cache, "one.sav"), "new");
        files.findViewById(R.id.importBtn).performClick();
        pick(files, new File(cache, "one.sav"), write(new File(cache, "three.sav"), "3"));
        // Of one.sav and three.sav, only one.sav exists in the root, so one conflict is reported.
        assertEquals("1 files already exist here.", dialogMessage());
        // The neutral button skips the clashing file: one.sav keeps "1" and only three.sav is
        // copied.
        confirm(DialogInterface.BUTTON_NEUTRAL);
        Screens.await(() -> "Imported 1 files, skipped 1".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", read(new File(root, "one.sav")));
        assertTrue(new File(root, "three.sav").exists());
    }

    @Test
    public void exportZipsTheSelection() throws Exception {
        write(new File(root, "saves/slot1.sav"), "save");
        write(new File(root, "notes.txt"), "notes");
        FileManagerActivity files = open(FileManagerActivity.class);
        // A long press on saves starts selection, and select all then adds notes.txt.
        row(files, R.id.fileRecyclerView, "saves").performLongClick();
        files.findViewById(R.id.selectAllBtn).performClick();
        files.findViewById(R.id.exportSelectedBtn).performClick();
        // Export asks for a zip destination through a create-document request whose title starts
        // with the export prefix.
        IntentForResult request = shadowOf(files).getNextStartedActivityForResult();
        assertEquals("application/zip", request.intent.getType());
        assertTrue(request.intent.getStringExtra(Intent.EXTRA_TITLE).startsWith("PanzerWar-Export-"));
        // A file in the cache directory stands for the place the user chose.
        File zip = new File(files.getCacheDir(), "export.zip");
        shadowOf(files).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        Screens.await(() -> "Export finished".equals(ShadowToast.getTextOfLatestToast()));
        List<String> names = zipNames(zip);
        // Entry names are paths relative to root, so the folder keeps its name inside the zip.
        assertTrue(names.toString(), names.contains("saves/slot1.sav") && names.contains("notes.txt"));
        // A finished export leaves selection mode.
        assertEquals(View.GONE, files.findViewById(R.id.selectionBar).getVisibility());
    }

    @Test
    public void backupZipsTheChosenScope() throws Exception {
        write(new File(root, "saves/slot1.sav"), "save");
        write(new File(root, "replays/r1.rep"), "replay");
        write(new File(root, "mods/Installs/Tiger.modpack"), "tiger");
        FileManagerActivity files = open(FileManagerActivity.class);
        files.findViewById(R.id.backupBtn).performClick();
        ShadowAlertDialog scope = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        // The first scope item is expected to cover saves and replays but not the mod archives
        // under mods/Installs.
        scope.clickOnItem(0);
        confirm(DialogInterface.BUTTON_POSITIVE);
        IntentForResult request = shadowOf(files).getNextStartedActivityForResult();
        assertTrue(request.intent.getStringExtra(Intent.EXTRA_TITLE).startsWith("PanzerWar-Backup-"));
        File zip = new File(files.getCacheDir(), "backup.zip");
        shadowOf(files).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        Screens.await(() -> "Backup finished".equals(ShadowToast.getTextOfLatestToast()));
        List<String> names = zipNames(zip);
        assertTrue(names.toString(), names.contains("saves/slot1.sav") && names.contains("replays/r1.rep"));
        assertFalse(names.toString(), names.contains("mods/Installs/Tiger.modpack"));
    }

    @Test
    public void restoreUnzipsAndAsksForARestart() throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup.zip");
        // Builds a one-entry backup by hand, so its content "restored" differs from the "current"
        // file written below.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("saves/slot1.sav"));
            out.write("restored".getBytes("UTF-8"));
        }
        write(new File(root, "saves/slot1.sav"), "current");
        FileManagerActivity files = open(FileManagerActivity.class);
        files.findViewById(R.id.restoreBtn).performClick();
        pick(files, zip);
        // A warning that same-named files will be replaced comes before any file is touched.
        assertEquals("Files in the backup replace the game's files of the same name.", dialogMessage());
        confirm(DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> "Restored 1 files".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("restored", read(new File(root, "saves/slot1.sav")));
        // After restoring, a restart dialog offers "Restart now" and cannot be dismissed without a
        // choice.
        AlertDialog restart = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Restart the game to load the restored files.", dialogMessage());
        assertEquals("Restart now", restart.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(shadowOf(restart).isCancelable());
    }
}
