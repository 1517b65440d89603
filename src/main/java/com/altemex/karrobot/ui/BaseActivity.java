package com.altemex.karrobot.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.lib.push.CommonPushManager;
import com.altemex.lib.push.intf.IMsgCallBack;

/**
 * Base of the app's screens. It shows the title bar of activity_base (back button, title, right
 * button) above rl_body, into which screens add their own layout; a screen that sets its own
 * content view simply replaces it. While a screen is in front it receives push messages through
 * receivedMsg, on the main thread.
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // Screens that handle the back button themselves set their own listener over this one.
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                leftToRight();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setPushListener();
    }

    public void setTitle(String title) {
        // Looked up each time, because a screen may have replaced the content view.
        TextView text_title = (TextView) findViewById(R.id.text_title);
        if (text_title != null) {
            text_title.setText(title);
        }
    }

    /**
     * Called on the main thread with the text of each push message while this screen is the one
     * registered, that is from its onResume until another screen resumes.
     */
    protected void receivedMsg(String msg) {
    }

    protected void setPushListener() {
        CommonPushManager.getInstance().setPushListener(msgCallBack);
    }

    private final IMsgCallBack msgCallBack = new IMsgCallBack() {
        @Override
        public void onRegisterSuc(String platform, String token) {
            Log.d("BaseActivity", "push registered on " + platform);
        }

        @Override
        public void onRegisterFail(String platform, int code) {
            Log.d("BaseActivity", "push registration failed on " + platform + ": " + code);
        }

        @Override
        public void onReceiverPusMsg(String platform, final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        receivedMsg(msg);
                    }
                }
            });
        }
    };

    /** Animation for opening a screen: the new one comes in from the right. */
    public void rightToLeft() {
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /** Animation for going back: the screen leaves to the right. */
    public void leftToRight() {
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void hideKeyboard() {
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(View v) {
    }
}
