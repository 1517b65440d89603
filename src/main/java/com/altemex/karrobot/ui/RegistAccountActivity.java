/*
 * Builds the phone-and-password form into the base layout, checks the input and sends it under a
 * per-class tag, then reports the server's answer. The hooks layout, button, title, send,
 * busyText, doneText, leave and done let a subclass run the same flow for another form. A busy
 * dialog opens before the request; return code "0000" shows a result popup whose closing dismisses
 * the dialog and calls done, and anything else dismisses it and shows the server's message or a
 * general failure. Requests under the tag are cancelled when the screen is destroyed.
 */
package com.altemex.karrobot.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.model.ResponseBean;
import com.altemex.karrobot.util.JsonParseUtil;
import com.altemex.karrobot.util.PopupWindowUtils;
import com.altemex.karrobot.util.Toaster;
import com.altemex.unikar.karlibrary.okhttp.HttpUtils;
import com.altemex.unikar.karlibrary.okhttp.OkHttpUtils;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Account registration: phone number and password. LoginActivity finishes itself when it opens
 * this screen, so leaving it, after a registration or by going back, opens LoginActivity again.
 * ResetPasswordActivity is the same form sent to another request.
 */
public class RegistAccountActivity extends BaseActivity {
    /**
     * getClass() gives the runtime class, so a subclass sends and cancels under its own simple
     * name.
     */
    private final String REQUEST = getClass().getSimpleName();
    protected EditText edit_phone;
    protected EditText edit_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = getLayoutInflater().inflate(layout(), null);
        ((RelativeLayout) findViewById(R.id.rl_body)).addView(rootView,
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        setTitle(getString(title()));
        findViewById(R.id.btn_back).setOnClickListener(this);
        edit_phone = (EditText) findViewById(R.id.edit_phone);
        edit_password = (EditText) findViewById(R.id.edit_password);
        // The submit button's id comes from button(), the same hook onClick compares against.
        findViewById(button()).setOnClickListener(this);
    }

    protected int layout() {
        return R.layout.activity_regist_account;
    }

    protected int button() {
        return R.id.btn_regist;
    }

    protected int title() {
        return R.string.regist_account;
    }

    protected void send(String tag, String phone, String password, OkHttpUtils.OkCallBack callBack) {
        HttpUtils.register(this, tag, phone, password, callBack);
    }

    protected int busyText() {
        return R.string.registing;
    }

    protected int doneText() {
        return R.string.regist_succ;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            leave();
            return;
        }
        if (v.getId() != button()) {
            return;
        }
        hideKeyboard();
        // Both fields are trimmed, so spaces around a password are not sent and do not count
        // toward its length: "  abc12 " becomes "abc12", length 5, and is refused.
        String phone = edit_phone.getText().toString().trim();
        String password = edit_password.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toaster.showShortToast(this, R.string.phone_num_wrong);
            return;
        }
        // The same minimum that LoginActivity asks before it enables its button.
        if (password.length() < 6) {
            Toaster.showShortToast(this, R.string.password_too_short);
            return;
        }
        send(REQUEST, phone, password, okCallBack);
    }

    @Override
    public void onBackPressed() {
        // The system back key goes through leave as well, so a subclass alone decides what leaving
        // does.
        leave();
    }

    /** Called when the form is left: after it is done, by the back button or the back key. */
    protected void leave() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
        leftToRight();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests still pending under this screen's tag are cancelled along with it.
        OkHttpUtils.getInstance().cancelTag(REQUEST);
    }

    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object tag) {
            PopupWindowUtils.getInstance().showDialog(getString(busyText()), RegistAccountActivity.this);
        }

        @Override
        public void onAfter(Object tag) {
        }

        @Override
        public void onResponse(Object response, Object tag) {
            // A null response skips parsing; a null bean takes the failure branch below.
            ResponseBean bean = response == null ? null
                    : JsonParseUtil.json2Object(response.toString(), ResponseBean.class);
            if (bean != null && "0000".equals(bean.getReturnCode())) {
                // The busy dialog stays up until the result popup is closed; only then is done
                // called, which leaves the screen.
                PopupWindowUtils.getInstance().showResult(getString(doneText()), new Runnable() {
                    @Override
                    public void run() {
                        PopupWindowUtils.getInstance().dismissDialog();
                        done();
                    }
                });
            } else {
                PopupWindowUtils.getInstance().dismissDialog();
                showRefusal(bean);
            }
        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {
            PopupWindowUtils.getInstance().dismissDialog();
            Toaster.showShortToast(RegistAccountActivity.this, R.string.screen_request_fail);
        }
    };

    /** The request was accepted. */
    protected void done() {
        leave();
    }

    private void showRefusal(ResponseBean bean) {
        // A refusal without a message falls back to the general failure text.
        if (bean == null || TextUtils.isEmpty(bean.getMessage())) {
            Toaster.showShortToast(this, R.string.screen_request_fail);
        } else {
            Toaster.showShortToast(this, bean.getMessage());
        }
    }
}
