package com.altemex.karrobot.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.altemex.hazhirobot.R;
import com.altemex.unikar.karlibrary.okhttp.HttpUtils;
import com.altemex.unikar.karlibrary.okhttp.OkHttpUtils;

/**
 * Sets a new password for a phone number. Extras: "phone_num" prefills the number; "type" tells
 * where the screen was opened from (0: the login screen, the only caller so far, so nothing here
 * depends on it yet). A reset that the server accepts returns RESULT_OK.
 */
public class ResetPasswordActivity extends RegistAccountActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String phone_num = getIntent().getStringExtra("phone_num");
        if (!TextUtils.isEmpty(phone_num)) {
            edit_phone.setText(phone_num);
            edit_password.requestFocus();
        }
    }

    @Override
    protected int layout() {
        return R.layout.activity_reset_password;
    }

    @Override
    protected int button() {
        return R.id.btn_reset;
    }

    @Override
    protected int title() {
        return R.string.reset_password;
    }

    @Override
    protected void send(String tag, String phone, String password, OkHttpUtils.OkCallBack callBack) {
        HttpUtils.resetPassword(this, tag, phone, password, callBack);
    }

    @Override
    protected int busyText() {
        return R.string.resetting_password;
    }

    @Override
    protected int doneText() {
        return R.string.reset_password_succ;
    }

    @Override
    protected void leave() {
        finish();
        leftToRight();
    }

    @Override
    protected void done() {
        setResult(RESULT_OK);
        leave();
    }
}
