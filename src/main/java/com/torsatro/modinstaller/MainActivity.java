/*
 * Runs the main screen: it wires the buttons, hands picked or incoming files to ModInstaller, and
 * shows installed mods in a RecyclerView. The installer listener opens ProgressUi when work
 * starts; on finish it closes it, posts a status line and triggers a rescan. Rescans run on a
 * single background executor and deliver results through a main-thread Handler. The same Handler
 * also clears the status line after a fixed delay. Uninstall is confirmed in a dialog, run on the
 * main thread, then followed by another rescan.
 */
package com.torsatro.modinstaller;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Main screen: installs mods and lists the installed ones. */
public class MainActivity extends AppCompatActivity {
    /**
     * Milliseconds a status message stays visible before hideStatus clears it.
     */
    private static final long STATUS_HOLD_MS = 8000;

    /**
     * Main-thread handler shared by scan results and the status hide timer. onDestroy removes the
     * timer's pending callback from it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs scans one at a time in request order. Results are therefore
     * posted in that order, and the newest scan is applied last.
     */
    private final ExecutorService scanner = Executors.newSingleThreadExecutor();
    private ModInstaller installer;
    private ProgressUi progress;
    private TextView statusText;
    private TextView modEmptyText;
    private RecyclerView modRecyclerView;
    private ModAdapter adapter;

    private final Runnable hideStatus = () -> {
        if (statusText != null) {
            statusText.setVisibility(View.GONE);
            statusText.setText("");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        progress = new ProgressUi(this);
        installer = new ModInstaller();
        // init runs before the views are looked up, so statusText is still null here. A message
        // arriving that early falls back to a Toast in showStatusMessage.
        installer.init(this, new ModInstaller.Listener() {
            @Override
            public FileOps.Progress onStarted(String fileName) {
                // Showing the dialog is posted to the UI thread. The same ProgressUi is returned
                // at once as the FileOps.Progress the installer reports to and polls for
                // cancellation.
                runOnUiThread(() -> progress.show(fileName));
                return progress;
            }

            @Override
            public void onFinished(String message) {
                progress.dismiss();
                showStatusMessage(message);
                // Rescans so a newly installed or failed mod is reflected in the list.
                refreshMods();
            }
        });

        statusText = findViewById(R.id.statusText);
        modEmptyText = findViewById(R.id.modEmptyText);
        modRecyclerView = findViewById(R.id.modRecyclerView);
        modRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ModAdapter();
        modRecyclerView.setAdapter(adapter);

        findViewById(R.id.pickFileBtn).setOnClickListener(view -> installer.pickFile());
        findViewById(R.id.shortcutBtn).setOnClickListener(view -> createShortcut());
        findViewById(R.id.modBtn).setOnClickListener(view -> {
            startActivity(new Intent(this, ModTutorial.class));
        });
        findViewById(R.id.fileManagerBtn).setOnClickListener(view -> {
            startActivity(new Intent(this, FileManagerActivity.class));
        });

        TextView folderPath = findViewById(R.id.folderPath);
        File modPath = ModPathUtil.getModPath(getApplicationContext());
        if (modPath != null) {
            folderPath.setText(modPath.getPath());
        }

        // When the activity is started with a data URI, that URI goes straight to the installer
        // without the picker.
        Uri incoming = getIntent().getData();
        if (incoming != null) {
            installer.install(incoming);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen returns to the foreground, including right after onCreate.
        // Changes made on other screens therefore show up here.
        refreshMods();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending hide timer and interrupts any running scan. Posted scan results are
        // still guarded by the isFinishing and isDestroyed check.
        handler.removeCallbacks(hideStatus);
        scanner.shutdownNow();
        installer.shutdown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        installer.handleActivityResult(requestCode, resultCode, data);
    }

    /** Installed-mod enumeration runs off-thread, then repopulates the list. */
    private void refreshMods() {
        // ModCatalog.scan blocks on file I/O, so it runs on the scanner thread. Only the view
        // updates are posted back to the main thread.
        scanner.execute(() -> {
            List<ModCatalog.ModEntry> mods = ModCatalog.scan(getApplicationContext());
            handler.post(() -> {
                // The activity may have closed while the scan ran; touching its views then is
                // skipped.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                adapter.setMods(mods);
                boolean empty = mods.isEmpty();
                modEmptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
                modRecyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
            });
        });
    }

    private void confirmUninstall(final ModCatalog.ModEntry mod) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.uninstall)
            .setMessage(getString(R.string.mod_installer_confirm_uninstall, mod.displayName))
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // ModCatalog.uninstall is blocking and runs here on the main thread inside the
                // dialog click. It returns false for non-removable entries or when any file
                // remains.
                boolean ok = ModCatalog.uninstall(mod);
                showStatusMessage(ok
                    ? getString(R.string.mod_installer_uninstalled, mod.displayName)
                    : getString(R.string.mod_installer_uninstall_failed, mod.displayName));
                refreshMods();
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    private void createShortcut() {
        // Devices or launchers that cannot pin shortcuts get a Toast instead.
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(getApplicationContext())) {
            Toast.makeText(this, R.string.mod_installer_no_shortcut, Toast.LENGTH_LONG).show();
            return;
        }
        // The fixed id "#1" means repeated requests all refer to the same shortcut rather than
        // adding new ones.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(getApplicationContext(), "#1")
            .setIntent(new Intent(getApplicationContext(), MainActivity.class)
                .setAction(Intent.ACTION_MAIN))
            .setShortLabel(getResources().getText(R.string.mod_installer_shortcut))
            .setIcon(IconCompat.createWithResource(
                getApplicationContext(), R.mipmap.ic_launcher))
            .build();
        ShortcutManagerCompat.requestPinShortcut(getApplicationContext(), shortcut, null);
    }

    private void showStatusMessage(String message) {
        if (statusText == null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // Cancelling the previous timer gives each new message its full 8000 ms, instead of being
        // cleared early by an older message's timer.
        handler.removeCallbacks(hideStatus);
        statusText.setText(message);
        statusText.setVisibility(View.VISIBLE);
        handler.postDelayed(hideStatus, STATUS_HOLD_MS);
    }

    /** Adapter for the installed-mod list. */
    private class ModAdapter extends RecyclerView.Adapter<ModAdapter.ViewHolder> {
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView modIcon;
            TextView modName;
            TextView modInfo;
            Button uninstallBtn;

            ViewHolder(View view) {
                super(view);
                modIcon = view.findViewById(R.id.modIcon);
                modName = view.findViewById(R.id.modName);
                modInfo = view.findViewById(R.id.modInfo);
                uninstallBtn = view.findViewById(R.id.uninstallBtn);
            }
        }

        private List<ModCatalog.ModEntry> mods = new ArrayList<>();

        void setMods(List<ModCatalog.ModEntry> mods) {
            // Keeps the given list by reference and rebinds every row. Callers pass a fresh list
            // from each scan.
            this.mods = mods;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_mod, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final ModCatalog.ModEntry mod = mods.get(position);
            holder.modIcon.setText(Icon(mod));
            holder.modName.setText(mod.displayName);
            holder.modInfo.setText(Info(mod));
            // Only removable entries show the button. Workshop packages are created non-removable
            // by ModCatalog.
            holder.uninstallBtn.setVisibility(mod.removable ? View.VISIBLE : View.GONE);
            // The listener is replaced on every bind because holders are recycled across positions
            // and would otherwise act on an earlier mod.
            holder.uninstallBtn.setOnClickListener(view -> confirmUninstall(mod));
        }

        @Override
        public int getItemCount() {
            return mods.size();
        }

        private String Icon(ModCatalog.ModEntry mod) {
            // Pending and Workshop get their own glyph. Installed entries fall through to default,
            // where paid picks the key over the box.
            switch (mod.state) {
                case Pending:
                    return "⏳";
                case Workshop:
                    return "☁";
                default:
                    return mod.paid ? "🔑" : "📦";
            }
        }

        private String Info(ModCatalog.ModEntry mod) {
            int stateRes;
            switch (mod.state) {
                case Pending:
                    stateRes = R.string.mod_installer_state_pending;
                    break;
                case Workshop:
                    stateRes = R.string.mod_installer_state_workshop;
                    break;
                default:
                    stateRes = R.string.mod_installer_state_installed;
                    break;
            }
            // The state string is formatted with the size. When an author is present, that text is
            // wrapped again with author and version, so version shows only alongside an author.
            String info = getString(stateRes, FileOps.formatSize(mod.size));
            if (mod.author != null && !mod.author.isEmpty()) {
                info = getString(
                    R.string.mod_installer_author, info, mod.author, mod.version);
            }
            return info;
        }
    }
}
