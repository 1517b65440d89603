/*
 * Shows short toasts through one static Toast. Each new toast cancels the previous one first, and
 * every toast is built from the application context rather than from the caller's.
 */
package com.altemex.karrobot.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts; a new toast replaces the one still showing.
 */
public class Toaster {
    private static Toast toast;

    public static void showShortToast(Context context, int resId) {
        showShortToast(context, context.getString(resId));
    }

    public static void showShortToast(Context context, String text) {
        cancelToast();
        toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
