/*
 * Lets the user browse the app's external files folder, with folders listed before files and each
 * group sorted by name ignoring case. A long press turns on multi-select, which feeds export and
 * bulk delete. Import, export, backup and restore each open a system document picker through
 * startActivityForResult. Export and backup keep their targets in pending fields until
 * onActivityResult hands over the chosen Uri. All file work goes through runInBackground on one
 * worker thread, so tasks run one after another. Each result returns to the main thread as a
 * toast, followed by a list refresh.
 */
package com.torsatro.modinstaller;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 文件管理器：浏览游戏数据目录，支持复制导入、导出/ZIP 备份/一键恢复。
public class FileManagerActivity extends AppCompatActivity {

    /**
     * Request codes that onActivityResult uses to route each picker result to its handler, so the
     * four values must stay distinct.
     */
    private static final int REQUEST_IMPORT = 1001;
    private static final int REQUEST_EXPORT = 1002;
    private static final int REQUEST_BACKUP = 1003;
    private static final int REQUEST_RESTORE = 1004;
    /**
     * Subfolder names under rootDir, shared by the shortcut buttons and the backup scope dialog.
     */
    private static final String SAVES_DIR   = "saves";
    private static final String REPLAYS_DIR = "replays";
    private static final String MODS_DIR    = "mods";

    /**
     * Backups are zipped with rootDir as the base and restores unpack into it; currentDir is the
     * folder on screen, and import and export work relative to it.
     */
    private File rootDir;
    private File currentDir;
    private TextView currentPathText;
    private TextView emptyText;
    private View selectionBar;
    private TextView selectionCountText;
    private RecyclerView recyclerView;
    private FileAdapter adapter;
    private ProgressUi progress;

    /**
     * A single thread queues tasks so that no two file operations overlap; onDestroy calls
     * shutdownNow, which interrupts the running task.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Background results are posted through this main-looper Handler, because views and toasts
     * must be touched on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // 多选模式下被勾选的条目（保持顺序以便批量操作反馈一致）。
    private final LinkedHashSet<File> selection = new LinkedHashSet<>();
    /**
     * When true, rows show checkboxes and hide their own delete button, and a tap toggles
     * selection instead of opening a folder.
     */
    private boolean selectionMode = false;

    // 导出/备份的待执行状态（跨 startActivityForResult 回调保存）。
    private List<File> pendingExport;
    /**
     * Each of these is set just before its picker opens, then read and cleared in its handler;
     * null means nothing is pending.
     */
    private List<File> pendingBackupRoots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager);

        rootDir = getExternalFilesDir(null);
        currentDir = rootDir;

        currentPathText   = findViewById(R.id.currentPathText);
        emptyText         = findViewById(R.id.emptyText);
        selectionBar      = findViewById(R.id.selectionBar);
        selectionCountText= findViewById(R.id.selectionCountText);
        recyclerView      = findViewById(R.id.fileRecyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FileAdapter();
        recyclerView.setAdapter(adapter);

        // The shortcuts go through navigateTo, which shows a toast instead of opening a subfolder
        // that does not exist.
        findViewById(R.id.shortcutRootBtn).setOnClickListener(v -> navigateTo(rootDir));
        findViewById(R.id.shortcutModsBtn).setOnClickListener(v ->
                navigateTo(new File(rootDir, MODS_DIR)));
        findViewById(R.id.shortcutSavesBtn).setOnClickListener(v ->
                navigateTo(new File(rootDir, SAVES_DIR)));
        findViewById(R.id.shortcutReplaysBtn).setOnClickListener(v ->
                navigateTo(new File(rootDir, REPLAYS_DIR)));
        findViewById(R.id.importBtn).setOnClickListener(v -> startImport());
        findViewById(R.id.backupBtn).setOnClickListener(v -> askBackupScope());
        findViewById(R.id.restoreBtn).setOnClickListener(v -> startRestore());
        findViewById(R.id.selectAllBtn).setOnClickListener(v -> selectAll());
        // The selection is copied into a new list, so clearing the selection later does not change
        // the targets of an operation already started.
        findViewById(R.id.exportSelectedBtn).setOnClickListener(v ->
                startExport(new ArrayList<>(selection)));
        findViewById(R.id.deleteSelectedBtn).setOnClickListener(v ->
                confirmDelete(new ArrayList<>(selection)));
        findViewById(R.id.cancelSelectionBtn).setOnClickListener(v -> setSelectionMode(false));

        loadFiles();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        worker.shutdownNow();
    }

    /**
     * Leaving selection mode before switching folders keeps checks from an old folder from
     * carrying over.
     */
    private void navigateTo(File dir) {
        if (!dir.isDirectory()) {
            Toast.makeText(this, R.string.file_manager_no_folder, Toast.LENGTH_SHORT).show();
            return;
        }
        setSelectionMode(false);
        currentDir = dir;
        loadFiles();
    }

    private void loadFiles() {
        currentPathText.setText(currentDir.getAbsolutePath());

        // listFiles gives null when the folder cannot be read, which leaves the list empty and
        // shows the empty message.
        File[] files = currentDir.listFiles();
        List<File> fileList = new ArrayList<>();
        if (files != null) {
            List<File> dirs = new ArrayList<>();
            List<File> regular = new ArrayList<>();
            for (File f : files) {
                if (f.isDirectory()) dirs.add(f);
                else regular.add(f);
            }
            // For entries b, A.txt and a folder mods, the result is mods, A.txt, b: folders first,
            // then case-insensitive order.
            Collections.sort(dirs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            Collections.sort(regular, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            fileList.addAll(dirs);
            fileList.addAll(regular);
        }

        // 剔除已不存在条目的选中记录。
        selection.retainAll(fileList);
        adapter.setFiles(fileList);
        updateSelectionBar();

        boolean isEmpty = fileList.isEmpty();
        emptyText.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    // ===== 多选 =====

    private void setSelectionMode(boolean on) {
        selectionMode = on;
        // Turning the mode on keeps any existing selection, and turning it off always clears it.
        if (!on) selection.clear();
        selectionBar.setVisibility(on ? View.VISIBLE : View.GONE);
        // Every row is rebound so checkbox and delete-button visibility follow the new mode.
        adapter.notifyDataSetChanged();
        updateSelectionBar();
    }

    private void toggleSelection(File file) {
        // remove returns false when the file was not selected, so this single line toggles;
        // unchecking the last entry leaves selection mode entirely.
        if (!selection.remove(file)) selection.add(file);
        if (selection.isEmpty()) setSelectionMode(false);
        else {
            adapter.notifyDataSetChanged();
            updateSelectionBar();
        }
    }

    private void selectAll() {
        // Adds every entry in the current folder, folders included; the set ignores duplicates.
        selection.addAll(adapter.files);
        adapter.notifyDataSetChanged();
        updateSelectionBar();
    }

    private void updateSelectionBar() {
        selectionCountText.setText(getString(R.string.file_manager_selected, selection.size()));
    }

    // ===== 删除 =====

    private void confirmDelete(List<File> targets) {
        // A single target is named in the message; several are only counted.
        if (targets.isEmpty()) return;
        String msg = targets.size() == 1
                ? getString(R.string.confirm_del, targets.get(0).getName())
                : getString(R.string.file_manager_confirm_del_many, targets.size());
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_del_title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, (d, w) -> runDelete(targets))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void runDelete(List<File> targets) {
        // Deletes targets in order and reports i + 1 of the total; a failure is counted and the
        // loop goes on, so 3 targets with 1 failure give the failure message with 1.
        runInBackground(getString(R.string.file_manager_deleting), p -> {
            int failed = 0;
            for (int i = 0; i < targets.size(); i++) {
                File f = targets.get(i);
                p.onProgress(f.getName(), i + 1, targets.size());
                if (!FileOps.deleteRecursive(f)) failed++;
            }
            return failed == 0
                    ? getString(R.string.file_manager_deleted_many, targets.size())
                    : getString(R.string.file_manager_delete_failed, failed);
        });
    }

    // ===== 导入：多选 → 复制到当前目录 =====

    private void startImport() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // With multiple selection allowed, the picker may return its results as ClipData, which
        // collectUris unpacks.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQUEST_IMPORT);
    }

    // ===== 导出：选中项 → 单个文件原样导出，否则打成一个 zip（CREATE_DOCUMENT） =====

    private void startExport(List<File> targets) {
        if (targets.isEmpty()) return;
        pendingExport = targets;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // A single regular file is exported as-is under its own name; several targets or any
        // folder become one timestamped zip. handleExport tests the same condition, so the content
        // matches the MIME type chosen here.
        if (targets.size() == 1 && targets.get(0).isFile()) {
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_TITLE, targets.get(0).getName());
        } else {
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_TITLE, "PanzerWar-Export-" + timestamp() + ".zip");
        }
        startActivityForResult(intent, REQUEST_EXPORT);
    }

    // ===== 备份：选择备份范围 → 单个 zip =====

    private void askBackupScope() {
        // One-element arrays let the checkbox listener change values that the OK lambda reads
        // later, since lambdas can only capture effectively final locals.
        final boolean[] incReplays = {false};
        final boolean[] incMods = {false};
        String[] items = {
                getString(R.string.file_manager_backup_replays),
                getString(R.string.file_manager_backup_mods)
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.file_manager_backup)
                .setMultiChoiceItems(items, new boolean[]{false, false},
                        (d, which, checked) -> {
                            // Index 0 is the replays item and 1 the mods item, matching the order
                            // of the items array.
                            if (which == 0) incReplays[0] = checked;
                            else incMods[0] = checked;
                        })
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    List<File> roots = new ArrayList<>();
                    // Saves are always backed up; replays and mods are added only when checked.
                    roots.add(new File(rootDir, SAVES_DIR));     // 存档必备
                    if (incReplays[0]) roots.add(new File(rootDir, REPLAYS_DIR));
                    if (incMods[0]) roots.add(new File(rootDir, MODS_DIR));
                    startBackup(roots);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void startBackup(List<File> roots) {
        pendingBackupRoots = roots;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_TITLE, "PanzerWar-Backup-" + timestamp() + ".zip");
        startActivityForResult(intent, REQUEST_BACKUP);
    }

    // ===== 一键恢复：选 zip → 解压覆盖到数据目录 =====

    private void startRestore() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any file type can be picked; whether it is a usable archive is decided only when
        // FileOps.unzip reads it.
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_RESTORE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns early, so the pending fields stay as they are until the next
        // start call replaces them.
        if (resultCode != RESULT_OK || data == null) return;
        switch (requestCode) {
            case REQUEST_IMPORT:
                handleImport(collectUris(data));
                break;
            case REQUEST_EXPORT:
                handleExport(data.getData());
                break;
            case REQUEST_BACKUP:
                handleBackup(data.getData());
                break;
            case REQUEST_RESTORE:
                confirmRestore(data.getData());
                break;
        }
    }

    private List<Uri> collectUris(Intent data) {
        List<Uri> uris = new ArrayList<>();
        // Multi-select answers through ClipData, while a single pick may only set getData; with
        // neither present the list is empty and handleImport does nothing.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    private void handleImport(List<Uri> uris) {
        if (uris.isEmpty()) return;
        int conflicts = 0;
        for (Uri uri : uris) {
            // Conflicts are checked against the same name runImport will write, so the count in
            // the dialog matches what overwrite or skip would affect.
            if (new File(currentDir, displayName(uri)).exists()) conflicts++;
        }
        if (conflicts == 0) {
            // With no conflicts the overwrite flag makes no difference, so the import starts
            // without asking.
            runImport(uris, true);
            return;
        }
        // 有同名文件：询问覆盖 / 跳过。
        new AlertDialog.Builder(this)
                .setTitle(R.string.file_manager_overwrite_title)
                .setMessage(getString(R.string.file_manager_overwrite, conflicts))
                .setPositiveButton(R.string.file_manager_overwrite_yes,
                        (d, w) -> runImport(uris, true))
                .setNeutralButton(R.string.file_manager_overwrite_skip,
                        (d, w) -> runImport(uris, false))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void runImport(List<Uri> uris, boolean overwrite) {
        runInBackground(getString(R.string.file_manager_importing), p -> {
            int imported = 0;
            int skipped = 0;
            for (Uri uri : uris) {
                String name = displayName(uri);
                File dest = new File(currentDir, name);
                // In skip mode an existing file is counted as skipped; in overwrite mode
                // FileOutputStream truncates it.
                if (dest.exists() && !overwrite) {
                    skipped++;
                    continue;
                }
                // An exception from opening or copying ends the whole loop, and runInBackground
                // turns it into the toast; a null stream skips the item without counting it.
                InputStream in = getContentResolver().openInputStream(uri);
                if (in == null) continue;
                OutputStream out = null;
                try {
                    out = new FileOutputStream(dest);
                    // sizeOf supplies the total for the progress bar, and it is 0 when the
                    // provider reports no size.
                    FileOps.copy(in, out, name, sizeOf(uri), p);
                    imported++;
                } finally {
                    in.close();
                    if (out != null) out.close();
                }
            }
            // For example, 5 picks with 2 existing names in skip mode give imported 3, skipped 2,
            // and the second message.
            return skipped == 0
                    ? getString(R.string.file_manager_imported_many, imported)
                    : getString(R.string.file_manager_imported_skipped, imported, skipped);
        });
    }

    private void handleExport(Uri uri) {
        // The targets are taken and cleared in one step, so a later result cannot reuse a stale
        // list.
        List<File> targets = pendingExport;
        pendingExport = null;
        if (targets == null || targets.isEmpty()) return;
        runInBackground(getString(R.string.file_manager_exporting), p -> {
            OutputStream out = getContentResolver().openOutputStream(uri);
            if (out == null) return getString(R.string.file_manager_export_failed);
            try {
                // 单个文件直接拷贝为同名文件；其余情况打成 zip。
                if (targets.size() == 1 && targets.get(0).isFile()) {
                    File f = targets.get(0);
                    InputStream in = new FileInputStream(f);
                    try {
                        FileOps.copy(in, out, f.getName(), f.length(), p);
                    } finally {
                        in.close();
                    }
                } else {
                    // Several targets or a folder are zipped with currentDir passed as the base
                    // folder.
                    FileOps.zip(targets, currentDir, out, p);
                }
            } finally {
                out.close();
            }
            return getString(R.string.file_manager_exported);
        }, () -> setSelectionMode(false));
    }

    private void handleBackup(Uri uri) {
        List<File> roots = pendingBackupRoots;
        pendingBackupRoots = null;
        if (roots == null || roots.isEmpty()) return;
        runInBackground(getString(R.string.file_manager_backing_up), p -> {
            OutputStream out = getContentResolver().openOutputStream(uri);
            if (out == null) return getString(R.string.file_manager_export_failed);
            try {
                // rootDir is the base here, the same folder that runRestore unpacks into.
                FileOps.zip(roots, rootDir, out, p);
            } finally {
                out.close();
            }
            return getString(R.string.file_manager_backup_done);
        });
    }

    private void confirmRestore(Uri uri) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.file_manager_restore)
                .setMessage(R.string.file_manager_restore_warning)
                .setPositiveButton(android.R.string.ok, (d, w) -> runRestore(uri))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void runRestore(Uri uri) {
        runInBackground(getString(R.string.file_manager_restoring), p -> {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) return getString(R.string.file_manager_restore_failed);
            int files;
            try {
                // FileOps.unzip unpacks over rootDir and returns the count that the toast reports.
                files = FileOps.unzip(in, rootDir, p);
            } finally {
                in.close();
            }
            return getString(R.string.file_manager_restored, files);
        }, this::promptRestart);
    }

    /**
     * The dialog cannot be cancelled; its only button closes every activity in the task and then
     * ends the process.
     */
    private void promptRestart() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.file_manager_restore)
                .setMessage(R.string.file_manager_restart_required)
                .setPositiveButton(R.string.file_manager_restart_now, (d, w) -> {
                    finishAffinity();
                    android.os.Process.killProcess(android.os.Process.myPid());
                })
                .show();
    }

    // ===== 后台执行 + 通用进度 UI =====

    // 在后台线程运行一段耗时任务，显示进度，结束后用 Toast 报告结果并刷新列表。
    private void runInBackground(String title, Task task) {
        runInBackground(title, task, null);
    }

    /**
     * Each call creates a new ProgressUi and stores it in the progress field before the task runs.
     * An interruption becomes the cancelled message, and any other exception becomes its message
     * text, or "null" when it has none. On the UI thread nothing happens if the activity is
     * closing; otherwise the order is dismiss, toast, reload the list, then onDone.
     */
    private void runInBackground(String title, Task task, Runnable onDone) {
        progress = new ProgressUi(this);
        progress.show(title);
        worker.execute(() -> {
            String result;
            try {
                result = task.run(progress);
            } catch (InterruptedException e) {
                result = getString(R.string.file_manager_cancelled);
            } catch (Exception e) {
                result = String.valueOf(e.getMessage());
            }
            final String finalResult = result;
            ui.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                progress.dismiss();
                Toast.makeText(this, finalResult, Toast.LENGTH_LONG).show();
                loadFiles();
                if (onDone != null) onDone.run();
            });
        });
    }

    /**
     * A unit of background work that gets the progress sink and returns the text to toast; an
     * exception it throws becomes that text.
     */
    private interface Task {
        String run(FileOps.Progress progress) throws Exception;
    }

    /**
     * A name is tried in this order: the provider's display name, the last Uri path segment, then
     * the fixed fallback name.
     */
    private String displayName(Uri uri) {
        String name = baseName(queryString(uri, OpenableColumns.DISPLAY_NAME));
        if (name != null) return name;
        String last = baseName(uri.getLastPathSegment());
        return last != null ? last : "imported_file";
    }

    private static String baseName(String name) {
        if (name == null) return null;
        // Only the last path part is kept, so a name such as ../x/a.zip becomes a.zip and the
        // target stays inside currentDir.
        String base = new File(name).getName();
        // Empty, current-directory and parent-directory names are rejected, which moves
        // displayName on to its next choice.
        if (base.isEmpty() || base.equals(".") || base.equals("..")) return null;
        return base;
    }

    private long sizeOf(Uri uri) {
        String s = queryString(uri, OpenableColumns.SIZE);
        try {
            // A missing or non-numeric size gives 0, which callers treat as unknown.
            return s != null ? Long.parseLong(s) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private String queryString(Uri uri, String column) {
        // Only content scheme Uris are queried; any other scheme gives null.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return null;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) return null;
        try {
            int idx = cursor.getColumnIndex(column);
            // A missing column (index -1), an empty cursor or a null cell all give null.
            if (idx >= 0 && cursor.moveToFirst() && !cursor.isNull(idx)) {
                return cursor.getString(idx);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    private static String timestamp() {
        // Minute precision, with Locale.US so the digits in the file name are always ASCII.
        return new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date());
    }

    @Override
    public void onBackPressed() {
        // 多选模式下返回键先退出多选，而非直接关闭 Activity。
        if (selectionMode) {
            setSelectionMode(false);
            return;
        }
        // Back climbs one folder at a time until rootDir is reached and then closes the activity;
        // a null parent falls back to rootDir.
        if (currentDir != null && !currentDir.equals(rootDir)) {
            File parent = currentDir.getParentFile();
            currentDir = (parent != null) ? parent : rootDir;
            loadFiles();
        } else {
            super.onBackPressed();
        }
    }

    // ===== Adapter =====

    private class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

        /**
         * setFiles replaces this list as a whole, and selectAll reads it directly as the current
         * listing.
         */
        private List<File> files = new ArrayList<>();

        void setFiles(List<File> files) {
            this.files = files;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_file, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            File file = files.get(position);
            boolean isDir = file.isDirectory();

            holder.fileIcon.setText(isDir ? "📁" : "📄");
            holder.fileName.setText(file.getName());

            if (isDir) {
                // A folder's entry count comes from listFiles and shows 0 when it cannot be read.
                File[] children = file.listFiles();
                int count = children != null ? children.length : 0;
                holder.fileInfo.setText(getString(R.string.file_manager_items, count));
            } else {
                holder.fileInfo.setText(FileOps.formatSize(file.length()));
            }

            // 多选勾选框。
            holder.fileCheck.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            // Checked state is looked up by path, because selection holds File objects.
            holder.fileCheck.setChecked(selection.contains(file));

            holder.deleteBtn.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            // The per-row button deletes only this entry, through the same confirmation as bulk
            // delete.
            holder.deleteBtn.setOnClickListener(v ->
                    confirmDelete(Collections.singletonList(file)));

            holder.itemView.setOnClickListener(v -> {
                if (selectionMode) {
                    toggleSelection(file);
                } else if (isDir) {
                    // Opening a folder here skips navigateTo; this branch runs only outside
                    // selection mode, where the selection is already empty.
                    currentDir = file;
                    loadFiles();
                }
            });

            // 长按进入多选模式并选中该条目。
            holder.itemView.setOnLongClickListener(v -> {
                // When selection mode is already on, a long press acts like a tap and toggles the
                // entry.
                if (!selectionMode) setSelectionMode(true);
                toggleSelection(file);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView fileIcon;
            TextView fileName;
            TextView fileInfo;
            CheckBox fileCheck;
            Button deleteBtn;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                fileIcon = itemView.findViewById(R.id.fileIcon);
                fileName = itemView.findViewById(R.id.fileName);
                fileInfo = itemView.findViewById(R.id.fileInfo);
                fileCheck = itemView.findViewById(R.id.fileCheck);
                deleteBtn = itemView.findViewById(R.id.deleteBtn);
            }
        }
    }
}
