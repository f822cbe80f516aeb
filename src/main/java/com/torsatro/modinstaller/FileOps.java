/*
 * Provides blocking file helpers for the rest of the installer: recursive delete and size, stream
 * copy, zipping a list of files or directories, extracting a zip stream into a folder, and
 * human-readable sizes. copy, zip and unzip all report to an optional Progress callback and poll
 * it for cancellation, which ends the work with an InterruptedException. zip first flattens its
 * sources into a file list through collectFiles and names each entry through relativePath. unzip
 * checks each entry's resolved path against the target folder before writing it.
 */
package com.torsatro.modinstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** File-operation helpers: delete, size, copy, zip and unzip. */
public class FileOps {
    /**
     * Callback shared by copy, zip and unzip. Passing null disables both reporting and
     * cancellation. The meaning of done and total differs: copy and zip pass bytes against a byte
     * total, while unzip passes files written so far with a total of 0.
     */
    public interface Progress {
        void onProgress(String name, long done, long total);

        /** Polled to allow cooperative cancellation. */
        boolean isCancelled();
    }

    private static final int BUFFER_SIZE = 64 * 1024;

    /** Recursively deletes dir. Returns true on success. */
    public static boolean deleteRecursive(File file) {
        // Children go first because File.delete cannot remove a non-empty directory. The first
        // child that fails stops the walk and returns false, leaving its remaining siblings in
        // place.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!deleteRecursive(child)) {
                        return false;
                    }
                }
            }
        }
        // A path that is already gone counts as success, so deleting a missing file returns true.
        return !file.exists() || file.delete();
    }

    /** Returns the total byte size of a file or recursive directory. */
    public static long sizeOf(File file) {
        // Anything that is not a regular file is treated as a directory. A missing path makes
        // listFiles return null, so its size is 0.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Copies all of input to output, reporting progress against expected total.
     * Both streams are owned by the caller.
     */
    public static void copy(
        InputStream input, OutputStream output, String name, long total, Progress progress
    ) throws Exception {
        byte[] buffer = new byte[BUFFER_SIZE];
        long done = 0;
        int read;
        // Cancellation is checked after each read but before that chunk is written, so a cancelled
        // copy leaves output holding only the earlier chunks.
        while ((read = input.read(buffer)) > 0) {
            if (progress != null && progress.isCancelled()) {
                throw new InterruptedException("cancelled");
            }
            output.write(buffer, 0, read);
            done += read;
            if (progress != null) {
                progress.onProgress(name, done, total);
            }
        }
        // Only flushes. Closing either stream stays with the caller.
        output.flush();
    }

    /** Zips files and directories into output. */
    public static void zip(
        List<File> sources, File relativeTo, OutputStream output, Progress progress
    ) throws Exception {
        // All files are gathered before writing so the byte total is known up front. For example,
        // files of 100 and 300 bytes give total 400, and done climbs from 0 to 400 across both
        // files rather than restarting for each.
        List<File> entries = new ArrayList<>();
        for (File source : sources) {
            collectFiles(source, entries);
        }
        long total = 0;
        for (File entry : entries) {
            total += entry.length();
        }
        long done = 0;
        ZipOutputStream zip = new ZipOutputStream(output);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            for (File entry : entries) {
                // Cancellation is checked only between entries, so a file already being written is
                // finished first.
                if (progress != null && progress.isCancelled()) {
                    throw new InterruptedException("cancelled");
                }
                // With relativeTo /data/mods and a file /data/mods/a/b.txt, the entry is named
                // a/b.txt.
                zip.putNextEntry(new ZipEntry(relativePath(relativeTo, entry)));
                InputStream in = new FileInputStream(entry);
                try {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        zip.write(buffer, 0, read);
                        done += read;
                        if (progress != null) {
                            progress.onProgress(entry.getName(), done, total);
                        }
                    }
                } finally {
                    in.close();
                }
                zip.closeEntry();
            }
        } finally {
            // ZipOutputStream.close also closes output, unlike copy, which leaves its streams
            // open.
            zip.close();
        }
    }

    /** Extracts a zip stream into target. Returns number of files written. */
    public static int unzip(InputStream input, File target, Progress progress) throws Exception {
        // The trailing separator makes the prefix test below match whole folder names. A sibling
        // such as /data/mods2 does not start with /data/mods/.
        String targetPath = target.getCanonicalPath() + File.separator;
        int count = 0;
        ZipInputStream zip = new ZipInputStream(input);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (progress != null && progress.isCancelled()) {
                    throw new InterruptedException("cancelled");
                }
                File dest = new File(target, entry.getName());
                // Canonical paths resolve ".." segments and symlinks. An entry like ../x resolves
                // outside target and aborts the whole extraction, leaving files from earlier
                // entries on disk.
                if (!dest.getCanonicalPath().startsWith(targetPath)) {
                    throw new SecurityException(
                        "Entry outside of the data folder: " + entry.getName());
                }
                // Directory entries only create the folder and are not counted in the returned
                // total.
                if (entry.isDirectory()) {
                    dest.mkdirs();
                    zip.closeEntry();
                    continue;
                }
                File parent = dest.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                OutputStream out = new FileOutputStream(dest);
                try {
                    int read;
                    while ((read = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
                count++;
                if (progress != null) {
                    progress.onProgress(entry.getName(), count, 0);
                }
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
        return count;
    }

    /** Converts a size in bytes to a readable string. */
    public static String formatSize(long bytes) {
        // Thresholds are binary. For example, 1536 gives "1.5 KB", 5242880 gives "5.0 MB", and
        // 1023 stays "1023 B".
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024L) {
            return String.format("%.1f KB", bytes / 1024f);
        }
        if (bytes < 1024L * 1024L * 1024L) {
            return String.format("%.1f MB", bytes / (1024f * 1024f));
        }
        return String.format("%.2f GB", bytes / (1024f * 1024f * 1024f));
    }

    private static void collectFiles(File file, List<File> entries) {
        // Missing paths are skipped. Directories contribute only their files, so empty directories
        // produce no zip entries.
        if (!file.exists()) {
            return;
        }
        if (file.isFile()) {
            entries.add(file);
            return;
        }
        File[] children = file.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            collectFiles(child, entries);
        }
    }

    private static String relativePath(File base, File file) {
        String basePath = base.getAbsolutePath();
        String path = file.getAbsolutePath();
        if (path.startsWith(basePath)) {
            path = path.substring(basePath.length());
        }
        return path.replace(File.separatorChar, '/').replaceAll("^/+", "");
    }
}
