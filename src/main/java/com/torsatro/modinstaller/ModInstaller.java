package com.torsatro.modinstaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Mod install flow:
 * <ol>
 *   <li>pick one or more packages via SAF,</li>
 *   <li>reject packages whose name carries a foreign Unity target platform tag
 *       (see {@link #FOREIGN_PLATFORMS}),</li>
 *   <li>confirm overwrite when a same-name package already exists,</li>
 *   <li>copy them into {@code mods/Installs/} under the app's external files
 *       directory on a background thread, and</li>
 *   <li>report byte-level progress to the listener's {@link FileOps.Progress}.</li>
 * </ol>
 */
public class ModInstaller {
    /**
     * Every file type is offered because the picker can't filter by extension. isAccepted filters
     * after the pick.
     */
    private static final String ALL_SYSTEM_MIME_TYPE = "*/*";
    private static final int REQUEST_CODE_OPEN_MOD_FILE = 1023;
    private static final String[] ACCEPTED_EXTENSIONS = {".modpack", ".umodpack", ".zip", ".glb"};
    /**
     * Matched case-sensitively as substrings anywhere in the normalized name, so "MapiOS.zip" is
     * also rejected.
     */
    private static final String[] FOREIGN_PLATFORMS = {
            "StandaloneWindows", "StandaloneOSX", "StandaloneLinux", "iOS", "WebGL"
    };
    private static final String INSTALLS_DIR = "mods/Installs/";

    /** Caller callback so the Activity can wire progress UI in/out without ModInstaller knowing about UI details. */
    public interface Listener {
        /** Called once install starts — return the progress sink the copy reports to. */
        FileOps.Progress onStarted(String title);

        /** Called on the UI thread once install completes/cancels/fails. Always paired with onStarted. */
        void onFinished(String summary);
    }

    private Activity activity;
    private Context context;
    /**
     * One thread, so a second batch queues behind the first and never copies at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Listener listener;

    public void init(Activity act, Listener l) {
        activity = act;
        context = activity.getApplicationContext();
        listener = l;
    }

    public void shutdown() {
        // Interrupts a running copy. The InterruptedException path deletes the partial file and
        // ends the batch. The executor rejects any run after this.
        worker.shutdownNow();
    }

    /** Open the system file picker for any file type; extensions are checked after picking. */
    public void pickFile() {
        Toast.makeText(context, context.getString(R.string.mod_installer_select_file), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(ALL_SYSTEM_MIME_TYPE);   // filter by extension ourselves
        // With multiple selection the picks arrive in ClipData. A single pick may come only
        // through getData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, REQUEST_CODE_OPEN_MOD_FILE);
    }

    /**
     * Hand-off from the Activity's onActivityResult. Returns true only when this
     * result was a completed mod pick, otherwise the caller should handle it itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_OPEN_MOD_FILE || resultCode != Activity.RESULT_OK || data == null) {
            return false;
        }
        List<Uri> uris = new ArrayList<>();
        // An empty selection still returns true. install then finds nothing valid and returns
        // quietly.
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        install(uris);
        return true;
    }

    /** Single-file convenience. */
    public void install(Uri uri) {
        List<Uri> uris = new ArrayList<>();
        uris.add(uri);
        install(uris);
    }

    /**
     * Install entry point. Validates every URI on the spot, asks for overwrite
     * confirmation across the full set, then hands the valid ones off to the
     * background worker.
     */
    public void install(List<Uri> uris) {
        List<Uri> valid = new ArrayList<>();
        int reinstallCount = 0;
        for (Uri uri : uris) {
            // Checks run on the normalized name, so "Tank (1).installed" is judged and stored as
            // "Tank.modpack".
            String fileName = installName(uri);
            if (TextUtils.isEmpty(fileName)) continue;
            if (!isAccepted(fileName)) {
                openWithChooser(uri, fileName);
                continue;
            }
            if (isForeignPlatform(fileName)) {
                toast(context.getString(R.string.mod_installer_invalid_platform, fileName));
                continue;
            }
            // Existence is tested under the same normalized name the worker writes to, so this
            // count matches what will be overwritten.
            if (new File(installDir(), fileName).exists()) reinstallCount++;
            valid.add(uri);
        }
        // Nothing valid means no dialog, no onStarted and no onFinished.
        if (valid.isEmpty()) return;
        if (reinstallCount == 0) {
            run(valid);
            return;
        }
        // Cancel drops the whole batch, new packages included, and the listener is never called.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.file_manager_overwrite_title)
                .setMessage(context.getString(R.string.mod_installer_reinstall, reinstallCount))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> run(valid))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Spawn the byte-copy on the worker thread; onFinished fires on the UI thread. */
    private void run(List<Uri> uris) {
        // Called on the caller's thread before the task is queued, so the progress sink exists
        // before the worker reports to it.
        FileOps.Progress progress = listener.onStarted(context.getString(R.string.mod_installer_installing));
        worker.execute(() -> {
            File dest = installDir();
            // getExternalFilesDir returns null when shared storage is unavailable.
            if (dest != null && !dest.exists()) dest.mkdirs();
            int succeed = 0;
            int fail = 0;
            String lastName = null;
            for (Uri uri : uris) {
                String fileName = installName(uri);
                try {
                    InputStream inputStream = context.getContentResolver().openInputStream(uri);
                    if (inputStream == null) {
                        fail++;
                        // Keep processing the rest.
                        continue;
                    }
                    // Replaces any existing file of the same name. The overwrite dialog has
                    // already covered that.
                    try (inputStream;
                         OutputStream outputStream = new FileOutputStream(new File(dest, fileName))) {
                        FileOps.copy(inputStream, outputStream, fileName, sizeOf(uri), progress);
                    }
                } catch (InterruptedException e) {
                    // Interruption ends the whole batch. The summary is still sent, so onFinished
                    // stays paired with onStarted.
                    new File(dest, fileName).delete();
                    break;
                } catch (Exception e) {
                    // Removes the partial copy so a broken package is not left in the install
                    // directory. The batch then goes on with the next URI.
                    new File(dest, fileName).delete();
                    fail++;
                    continue;
                }
                succeed++;
                lastName = fileName;
            }
            String summary = report(succeed, fail, lastName);
            activity.runOnUiThread(() -> listener.onFinished(summary));
        });
    }

    private String report(int succeed, int fail, String lastName) {
        // Zero successes give one message however many failed.
        if (succeed == 0) {
            return context.getString(R.string.mod_installer_none_installed);
        }
        // Exactly one success and no failures names the file. For example, 2 succeeded with 1
        // failed gives the partial message.
        if (succeed == 1 && fail == 0) {
            // A ".umodpack" extension selects the paid wording.
            boolean paid = lastName != null && lastName.toLowerCase(Locale.US).endsWith(".umodpack");
            return context.getString(paid ? R.string.mod_installer_paid_install_succeed
                    : R.string.mod_installer_free_install_succeed, lastName);
        }
        if (fail == 0) {
            return context.getString(R.string.mod_installer_batch_succeed, succeed);
        }
        return context.getString(R.string.mod_installer_batch_partial, succeed, fail);
    }

    private File installDir() {
        return context.getExternalFilesDir(INSTALLS_DIR);
    }

    /**
     * Strip a copy-number suffix before the extension (e.g. {@code " (1)"}) and
     * remap the {@code .installed} / {@code .uinstalled} extensions back to
     * {@code .modpack} / {@code .umodpack}.
     */
    static String normalizeName(String name) {
        // Drops only a "(n)" directly before the last extension. "a (2).zip" becomes "a.zip", but
        // "a (1).tar.gz" is left as is.
        String normalized = name.replaceAll("\\s*\\(\\d+\\)(?=\\.[^.]+$)", "");
        if (normalized.toLowerCase(Locale.US).endsWith(".uinstalled")) {
            return normalized.substring(0, normalized.length() - ".uinstalled".length()) + ".umodpack";
        }
        if (normalized.toLowerCase(Locale.US).endsWith(".installed")) {
            return normalized.substring(0, normalized.length() - ".installed".length()) + ".modpack";
        }
        return normalized;
    }

    /** True iff the file's extension is one of ACCEPTED_EXTENSIONS (modpack / umodpack / zip / glb). */
    private static boolean isAccepted(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (String ext : ACCEPTED_EXTENSIONS) {
            if (lower.endsWith(ext)) return true;
        }
        return false;
    }

    /** True iff the file name contains one of the FOREIGN_PLATFORMS tags. */
    private static boolean isForeignPlatform(String fileName) {
        for (String platform : FOREIGN_PLATFORMS) {
            if (fileName.contains(platform)) return true;
        }
        return false;
    }

    private String installName(Uri uri) {
        String displayName = displayName(uri);
        return displayName == null ? null : normalizeName(displayName);
    }

    private void openWithChooser(Uri uri, String fileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, activity.getContentResolver().getType(uri));
        // Lets the chosen app read the picked document, since this app holds the grant.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, fileName);
        if (chooser.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(chooser);
            return;
        }
        toast(context.getString(R.string.mod_installer_invalid_format, fileName));
    }

    private String displayName(Uri uri) {
        String name = queryString(uri, OpenableColumns.DISPLAY_NAME);
        // Keeps only the last path segment, so the copy lands directly in the install directory.
        if (name != null) return new File(name).getName();
        String path = uri.getPath();
        return path == null ? null : new File(path).getName();
    }

    private long sizeOf(Uri uri) {
        String size = queryString(uri, OpenableColumns.SIZE);
        // Zero stands for unknown size, as with file URIs or an unparsable column. ProgressUi then
        // shows an indeterminate bar.
        long parsed = 0L;
        if (size != null) {
            try {
                parsed = Long.parseLong(size);
            } catch (NumberFormatException ignore) {
            }
        }
        return parsed;
    }

    private String queryString(Uri uri, String column) {
        // Only content URIs carry OpenableColumns. Other schemes fall back to the URI path and a
        // size of zero.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return null;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) return null;
        try {
            int idx = cursor.getColumnIndex(column);
            // A missing column, an empty cursor and a null value all read as absent.
            if (idx < 0 || !cursor.moveToFirst() || cursor.isNull(idx)) return null;
            return cursor.getString(idx);
        } finally {
            cursor.close();
        }
    }

    private void toast(String text) {
        activity.runOnUiThread(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }
}
