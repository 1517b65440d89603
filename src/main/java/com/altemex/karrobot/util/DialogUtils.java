package com.altemex.karrobot.util;

import android.app.ProgressDialog;

/**
 * The progress dialog of a running request, dismissed when it ends.
 */
public class DialogUtils {
    private static ProgressDialog dialog;

    public static void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
