package com.torsatro.modinstaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Modal copy-progress dialog. Owns the AlertDialog + label + determinate
 * ProgressBar so callers can drive long-running operations without each
 * reinventing the wiring.
 *
 * <p>The object implements {@link FileOps.Progress} so it can be passed
 * straight into {@link FileOps} helpers as a progress callback.</p>
 */
public class ProgressUi implements FileOps.Progress {
    private final Activity activity;
    private AlertDialog dialog;
    private TextView label;
    private ProgressBar bar;
    /**
     * Written by the cancel button on the UI thread and read by the worker through isCancelled.
     */
    private volatile boolean cancelled;

    public ProgressUi(Activity activity) {
        this.activity = activity;
    }

    /** Show the dialog with a cancel button. Cancellation only sets {@link #isCancelled} — worker code must check it periodically. */
    public void show(String title) {
        // Reset so a reused instance starts uncancelled.
        cancelled = false;
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_progress, null);
        label = contentView.findViewById(R.id.progressLabel);
        bar = contentView.findViewById(R.id.progressBar);
        // Stays indeterminate until a progress report arrives with a known total.
        bar.setIndeterminate(true);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(contentView)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (d, which) -> cancelled = true)
                .show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Clearing the views turns progress posts that land after dismissal into no-ops, which the
        // null check in onProgress relies on.
        dialog = null;
        label = null;
        bar = null;
    }

    @Override
    public void onProgress(String message, long done, long total) {
        activity.runOnUiThread(() -> {
            TextView l = label;
            if (l == null) return;
            l.setText(message);
            if (total > 0) {
                bar.setIndeterminate(false);
                // Whole percent of total. For example, 512 of 2048 bytes gives 25.
                bar.setProgress((int) (done * 100 / total));
            } else {
                // Total size unknown — fall back to an indeterminate bar.
                bar.setIndeterminate(true);
            }
        });
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
