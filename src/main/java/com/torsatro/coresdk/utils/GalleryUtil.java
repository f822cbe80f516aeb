package com.torsatro.coresdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an image file into the device gallery under Pictures/&lt;album&gt;.
 */
public class GalleryUtil {
    private static final int STORAGE_REQUEST_CODE = 2048;
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * album is the subfolder under Pictures. A missing source or any exception returns false
     * instead of being thrown.
     */
    public static boolean SaveImage(Activity activity, String filePath, String album) {
        File source = new File(filePath);
        if (!source.exists()) {
            MainLogUtil.Debug("Gallery source missing: " + filePath);
            return false;
        }

        try {
            // MediaStore RELATIVE_PATH and IS_PENDING exist from API 29. Older versions write the
            // file directly and need storage permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return SaveScoped(activity, source, album);
            }

            return SaveLegacy(activity, source, album);
        } catch (Exception ex) {
            // report failure instead of throwing to the caller
            MainLogUtil.Debug("Gallery save failed: " + ex);
            return false;
        }
    }

    private static boolean SaveScoped(Activity activity, File source, String album) throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, source.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, MimeOf(source.getName()));
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + album);
        // IS_PENDING 1 hides the entry from other apps until the copy finishes.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            MainLogUtil.Debug("Gallery insert returned no uri");
            return false;
        }

        try {
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                // A null stream still leaves the inserted row, so it is deleted here.
                resolver.delete(uri, null, null);
                return false;
            }

            Copy(source, out);
        } catch (Exception ex) {
            // never leave a half-written pending entry behind
            resolver.delete(uri, null, null);
            throw ex;
        }

        // Clearing IS_PENDING publishes the entry. This happens only after the copy succeeds.
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return true;
    }

    /**
     * Without permission this asks for it and returns false; the caller must save again once it is
     * granted. An existing file with the same name in the album is overwritten.
     */
    private static boolean SaveLegacy(Activity activity, File source, String album) throws Exception {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // request access; this save attempt fails
            ActivityCompat.requestPermissions(activity,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    STORAGE_REQUEST_CODE);

            MainLogUtil.Debug("Gallery save needs storage permission");
            return false;
        }

        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), album);

        if (!folder.exists() && !folder.mkdirs()) {
            MainLogUtil.Debug("Gallery folder create failed: " + folder.getAbsolutePath());
            return false;
        }

        File target = new File(folder, source.getName());
        Copy(source, new FileOutputStream(target));
        MediaScannerConnection.scanFile(activity, new String[] { target.getAbsolutePath() },
                new String[] { MimeOf(target.getName()) }, null);

        return true;
    }

    /**
     * Copies in 16 KiB chunks. out is always closed, even on failure, so callers must not reuse
     * it.
     */
    private static void Copy(File source, OutputStream out) throws Exception {
        try (InputStream in = new FileInputStream(source)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Only a .png suffix, in any case (for example "SHOT.PNG"), gives image/png. Every other name
     * is labelled image/jpeg.
     */
    private static String MimeOf(String fileName) {
        return fileName.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
    }
}
