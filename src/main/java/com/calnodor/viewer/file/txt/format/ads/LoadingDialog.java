/*
 * Shows and hides a non-cancelable modal dialog, built from the custom_dialog layout, over one
 * activity. Both start and dismiss skip window work when the activity is finishing or destroyed.
 * The dialog reference is dropped after any dismissal attempt, so the next start builds a fresh
 * dialog.
 */
package com.calnodor.viewer.file.txt.format.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.WindowManager;

import com.calnodor.viewer.file.txt.format.R;

public class LoadingDialog {
    private final Activity activity;
    private AlertDialog dialog;

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }

    public void startLoadingdialog() {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // Keeps at most one showing dialog; repeated start calls do nothing.
        if (dialog != null && dialog.isShowing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(activity.getLayoutInflater().inflate(R.layout.custom_dialog, null));
        // Back presses and outside touches cannot close it; only dismissDialog can.
        builder.setCancelable(false);

        dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        dialog.show();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            // Dismisses only while the activity is alive; otherwise the reference is just dropped.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } finally {
                    // The reference is dropped whether or not dismiss succeeded.
                    dialog = null;
                }
            } else {
                dialog = null;
            }
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
