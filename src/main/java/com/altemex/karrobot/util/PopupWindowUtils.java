package com.altemex.karrobot.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altemex.hazhirobot.R;

/**
 * The waiting popup of the screens: a spinner with a text while a request runs, then the result
 * text for about a second.
 */
public class PopupWindowUtils {
    private static final long RESULT_TIME = 1000;
    private static PopupWindowUtils instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PopupWindow popupWindow;

    public static synchronized PopupWindowUtils getInstance() {
        if (instance == null) {
            instance = new PopupWindowUtils();
        }
        return instance;
    }

    /**
     * Shows the spinner with text over the activity, replacing any popup still showing.
     */
    public void showDialog(String text, Activity activity) {
        dismissDialog();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_loading, null);
        ((TextView) view.findViewById(R.id.tv_loading)).setText(text);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The popup takes the focus, so touches and back do not reach the screen while it waits.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Replaces the spinner of the popup still showing by the result text, then runs then on the
     * main thread about a second later.
     */
    public void showResult(String text, Runnable then) {
        if (popupWindow != null) {
            View view = popupWindow.getContentView();
            view.findViewById(R.id.pb_loading).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.tv_loading)).setText(text);
        }
        if (then != null) {
            handler.postDelayed(then, RESULT_TIME);
        }
    }

    public void dismissDialog() {
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            popupWindow = null;
        }
    }
}
