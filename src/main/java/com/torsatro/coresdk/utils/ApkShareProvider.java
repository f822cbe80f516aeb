package com.torsatro.coresdk.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shares the installed base APK through the Android system share sheet.
 */
public class ApkShareProvider extends ContentProvider {
    private static final String MIME = "application/vnd.android.package-archive";
    private static final String AUTHORITY_SUFFIX = ".apkshare";
    private static final String[] COLUMNS = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    /**
     * Every provider entry point checks this again, so the URI stops serving as soon as the
     * install is split or unreadable.
     */
    public static File ShareableApk(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        if (info.splitSourceDirs != null && info.splitSourceDirs.length > 0) {
            // split install: the base APK alone does not install standalone
            return null;
        }

        File apk = new File(info.sourceDir);
        return apk.isFile() && apk.canRead() ? apk : null;
    }

    public static boolean Share(Activity activity, String chooserTitle) {
        if (ShareableApk(activity) == null) {
            MainLogUtil.Debug("Apk share refused: split or unreadable install");
            return false;
        }

        // The authority is the package name plus ".apkshare" and must match this provider's
        // declared authority. The path segment only supplies the display name; any path serves the
        // same APK.
        Uri uri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(activity.getPackageName() + AUTHORITY_SUFFIX)
                .appendPath(FileName(activity))
                .build();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The ClipData copy of the URI is what lets FLAG_GRANT_READ_URI_PERMISSION reach the app
        // picked in the chooser.
        intent.setClipData(ClipData.newRawUri("", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            activity.startActivity(Intent.createChooser(intent, chooserTitle));
            return true;
        } catch (Exception ex) {
            // no share target resolved or the chooser cannot start
            MainLogUtil.Debug("Apk share failed: " + ex);
            return false;
        }
    }

    /**
     * For example, versionName "1.2 beta/x" becomes "PanzerWar-1.2_beta_x.apk". A failed lookup or
     * a null version gives "PanzerWar.apk".
     */
    private static String FileName(Context context) {
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            MainLogUtil.Debug("Apk share version lookup failed: " + ex);
        }

        if (version == null) {
            return "PanzerWar.apk";
        }

        return "PanzerWar-" + version.replaceAll("[^A-Za-z0-9._-]", "_") + ".apk";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returns null when the APK is not shareable. A null projection returns both name and
        // size. Any other requested column gets a null value.
        File apk = ShareableApk(getContext());
        if (apk == null) {
            return null;
        }

        String[] columns = projection == null ? COLUMNS : projection;
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; ++i) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                values[i] = uri.getLastPathSegment();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                values[i] = apk.length();
            }
        }

        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // only read access to the APK is served
        File apk = ShareableApk(getContext());
        // Only mode "r" is served. "w", "rw" and others throw FileNotFoundException.
        if (apk == null || !"r".equals(mode)) {
            throw new FileNotFoundException(uri.toString());
        }

        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return MIME;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }
}
