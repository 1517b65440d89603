package com.altemex.karrobot.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.altemex.karrobot.ui.HomeActivity;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;

/**
 * The app's chat account: one per kar account, named after it, created on first login.
 */
public class EasemobHelper {
    private static final String TAG = "EasemobHelper";
    private static EasemobHelper instance;
    private InviteCallBack mInviteCallBack;

    /**
     * Asks the chat list to reload.
     */
    public interface InviteCallBack {
        void refresh();
    }

    public static synchronized EasemobHelper getInstance() {
        if (instance == null) {
            instance = new EasemobHelper();
        }
        return instance;
    }

    public void setmInviteCallBack(InviteCallBack inviteCallBack) {
        mInviteCallBack = inviteCallBack;
    }

    /**
     * Creates the chat account of this kar account if it does not exist yet, then logs it in.
     */
    public void registEasemobAccount(Context context, String account) {
        EMClient client = EMClient.getInstance();
        if (client.createAccount(account, account)) {
            Log.d(TAG, "chat account created: " + account);
        }
        if (!client.login(account, account)) {
            Log.e(TAG, "chat login failed: " + account);
        }
    }

    /**
     * Reloads the chat list when the session starts, and signs the user out of the app (through
     * HomeActivity's "logout" extra) when the service ends the session because the account was
     * removed or signed in elsewhere.
     */
    public class MyConnectionListener implements EMConnectionListener {
        private final Activity activity;

        public MyConnectionListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onConnected() {
            if (mInviteCallBack != null) {
                mInviteCallBack.refresh();
            }
        }

        @Override
        public void onDisconnected(int errorCode) {
            if (errorCode != EMError.USER_REMOVED && errorCode != EMError.USER_LOGIN_ANOTHER_DEVICE) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, HomeActivity.class);
                    intent.putExtra("logout", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                }
            });
        }
    }
}
