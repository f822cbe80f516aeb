/*
 * Lets the user pick one or more mod files through the system document picker, copies each
 * accepted file into the app's external "mods/Installs" folder on a background thread, and reports
 * progress and results. A picker result reaches handleActivityResult, which sends each Uri through
 * processUri to copyModPack; that method cleans up the display name, hands names lacking a mod
 * marker to another app, rejects one platform tag, and queues the copy. UI updates are posted to
 * the main thread and routed to MainActivity when the hosting activity is one, otherwise shown as
 * toasts. init must run before any other call, because every path uses the stored activity and
 * context.
 */
package com.torsatro.modinstaller;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ModFilePicker {
    /**
     * Matched in handleActivityResult so results from other requests started by the same activity
     * are ignored.
     */
    private static final int REQUEST_CODE_OPEN_MOD_FILE = 1023;
    private static final String MIME_TYPE_ALL = "*/*";
    private static final String EXT_MODPACK = "modpack";
    private static final String EXT_ZIP = "zip";
    private static final String EXT_GLB = "glb";
    private static final String EXT_UMODPACK = "umodpack";

    private Context context;
    private Activity activity;
    
    /**
     * A single worker makes queued copies run one at a time, in the order they were selected.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    
    public void init(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    public void pickFile() {
        Toast.makeText(context, context.getString(R.string.mod_installer_select_file), Toast.LENGTH_LONG).show();
        
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(MIME_TYPE_ALL);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, REQUEST_CODE_OPEN_MOD_FILE);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == REQUEST_CODE_OPEN_MOD_FILE && resultData != null) {
            // A single selection arrives in getData; a multi-selection usually leaves it null and
            // lists every Uri in ClipData, so only one of the two branches runs.
            if (resultData.getData() != null) {
                processUri(resultData.getData());
            } else {
                ClipData clipData = resultData.getClipData();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        processUri(clipData.getItemAt(i).getUri());
                    }
                }
            }
        }
    }

    private void processUri(Uri uri) {
        copyModPack(uri);
    }

    /**
     * Prefers the provider's DISPLAY_NAME for content Uris and otherwise falls back to the last
     * Uri path segment, so "/storage/x/car.zip" gives "car.zip". It can still return null when the
     * Uri has no path.
     */
    private String getFileNameFromUri(Uri uri) {
        String result = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        result = cursor.getString(nameIndex);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (result == null) {
            result = uri.getPath();
            if (result != null) {
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        }
        return result;
    }

    public void copyModPack(Uri sourceUri) {
        String fileName = getFileNameFromUri(sourceUri);
        if (TextUtils.isEmpty(fileName)) return;

        // Strips every parenthesised group, then every space, then turns "installed" into the mod
        // extension, so "Car (2) installed" becomes "Car  installed", then "Carinstalled", then
        // "Carmodpack".
        fileName = fileName.replaceAll("\\((.+?)\\)", "")
            .replaceAll(" ", "")
            .replace("installed", EXT_MODPACK);

        // Files without a recognised marker are not copied; they are offered to whatever app can
        // view them.
        if (!isValidModFormat(fileName)) {
            openWithChooser(sourceUri, fileName);
            return;
        }

        if (fileName.contains("StandaloneWindows64")) {
            showToast(String.format(context.getString(R.string.mod_installer_invalid_platform), fileName));
            return;
        }

        final String finalFileName = fileName;
        executorService.execute(() -> {
            // The finally block hides the progress UI on both success and failure. Because each
            // call is posted to the main thread in order, the error toast is queued before the
            // hide, and the success toast after it.
            toggleProgress(true);
            try {
                copyFileFromUri(sourceUri, finalFileName);
            } catch (IOException e) {
                e.printStackTrace();
                activity.runOnUiThread(() -> showToast("Error installing mod: " + e.getMessage()));
                return;
            } finally {
                toggleProgress(false);
            }
            
            activity.runOnUiThread(() -> {
                int messageResId = finalFileName.contains(EXT_UMODPACK) ?
                        R.string.mod_installer_paid_install_succeed :
                        R.string.mod_installer_free_install_succeed;
                showToast(String.format(context.getString(messageResId), finalFileName));
            });
        });
    }

    private void openWithChooser(Uri uri, String fileName) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        // The read grant passes this app's access to the picked document on to the app the user
        // chooses.
        viewIntent.setDataAndType(uri, activity.getContentResolver().getType(uri));
        viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(viewIntent, fileName);
        // Only starts the chooser when some activity can handle it, so no exception is thrown when
        // no viewer exists.
        if (chooser.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(chooser);
        }
    }

    private boolean isValidModFormat(String fileName) {
        // Checks substrings, not a trailing extension, so "umodpack" names pass through the
        // "modpack" test and a name like "zipper.txt" also passes.
        return fileName.contains(EXT_MODPACK) || fileName.contains(EXT_ZIP) || fileName.contains(EXT_GLB);
    }

    private void copyFileFromUri(Uri source, String destFileName) throws IOException {
        File destDir = context.getExternalFilesDir("mods/Installs/");
        // getExternalFilesDir returns null when shared storage is unavailable; nothing can be
        // copied then.
        if (destDir == null) throw new IOException("Shared storage unavailable");

        File destFile = new File(destDir, destFileName);
        // Comparing canonical paths, with the separator appended, rejects names that resolve
        // outside the folder; for example, "../x.zip" makes the IOException fire before anything
        // is written.
        String destDirPath = destDir.getCanonicalPath() + File.separator;
        if (!destFile.getCanonicalPath().startsWith(destDirPath)) {
            throw new IOException("Invalid file name: " + destFileName);
        }
        // Any earlier copy with the same cleaned name is replaced rather than appended to.
        if (destFile.exists()) destFile.delete();
        destFile.createNewFile();

        long fileSize = getFileSize(source);
        try (InputStream input = activity.getContentResolver().openInputStream(source);
             FileOutputStream output = new FileOutputStream(destFile)) {
            
            if (input == null) throw new IOException("Cannot open " + source);
            
            byte[] buffer = new byte[4096];
            int length;
            long totalBytesRead = 0;
            
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
                totalBytesRead += length;
                
                if (fileSize > 0) {
                    // Percent is computed in long before the cast; for example, 2048 of 8192 bytes
                    // gives 25. Providers that report no size return -1, so no updates are sent.
                    updateProgress((int) (totalBytesRead * 100 / fileSize));
                }
            }
            output.flush();
        }
    }

    /**
     * Returns the provider's SIZE column, or -1 when the query fails or the column is null.
     */
    private long getFileSize(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (!cursor.isNull(index)) {
                    return cursor.getLong(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    // 通用方法：切换进度条显示
    private void toggleProgress(boolean show) {
        if (activity instanceof MainActivity) {
            activity.runOnUiThread(() -> {
                if (show) {
                    ((MainActivity) activity).showProgress();
                } else {
                    ((MainActivity) activity).hideProgress();
                }
            });
        }
    }

    // 通用方法：更新进度
    private void updateProgress(int progress) {
        if (activity instanceof MainActivity) {
            activity.runOnUiThread(() -> ((MainActivity) activity).updateProgress(progress));
        }
    }

    // 通用方法：显示消息
    private void showToast(String message) {
        if (activity instanceof MainActivity) {
            activity.runOnUiThread(() -> ((MainActivity) activity).showStatusMessage(message));
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
