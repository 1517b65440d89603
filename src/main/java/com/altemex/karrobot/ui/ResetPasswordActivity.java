package com.altemex.karrobot.ui;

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
 * Sets a new password for a phone number. Extras: "phone_num" prefills the number; "type" tells
 * where the screen was opened from (0: the login screen, the only caller so far, so nothing here
 * depends on it yet). A reset that the server accepts returns RESULT_OK.
 */
public class ResetPasswordActivity extends BaseActivity {
    private final String RESETREQUEST = "reset_password_request";
    private EditText edit_phone;
    private EditText edit_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = getLayoutInflater().inflate(R.layout.activity_reset_password, null);
        ((RelativeLayout) findViewById(R.id.rl_body)).addView(rootView,
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        setTitle(getString(R.string.reset_password));
        edit_phone = (EditText) findViewById(R.id.edit_phone);
        edit_password = (EditText) findViewById(R.id.edit_password);
        String phone_num = getIntent().getStringExtra("phone_num");
        if (!TextUtils.isEmpty(phone_num)) {
            edit_phone.setText(phone_num);
            edit_password.requestFocus();
        }
        findViewById(R.id.btn_reset).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btn_reset) {
            return;
        }
        hideKeyboard();
        String phone = edit_phone.getText().toString().trim();
        String password = edit_password.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toaster.showShortToast(this, R.string.phone_num_wrong);
            return;
        }
        if (password.length() < 6) {
            Toaster.showShortToast(this, R.string.password_too_short);
            return;
        }
        HttpUtils.resetPassword(this, RESETREQUEST, phone, password, okCallBack);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        leftToRight();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OkHttpUtils.getInstance().cancelTag(RESETREQUEST);
    }

    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object tag) {
            PopupWindowUtils.getInstance().showDialog(getString(R.string.resetting_password), ResetPasswordActivity.this);
        }

        @Override
        public void onAfter(Object tag) {
        }

        @Override
        public void onResponse(Object response, Object tag) {
            ResponseBean bean = response == null ? null
                    : JsonParseUtil.json2Object(response.toString(), ResponseBean.class);
            if (bean != null && "0000".equals(bean.getReturnCode())) {
                PopupWindowUtils.getInstance().showResult(getString(R.string.reset_password_succ), new Runnable() {
                    @Override
                    public void run() {
                        PopupWindowUtils.getInstance().dismissDialog();
                        setResult(RESULT_OK);
                        finish();
                        leftToRight();
                    }
                });
            } else {
                PopupWindowUtils.getInstance().dismissDialog();
                if (bean == null || TextUtils.isEmpty(bean.getMessage())) {
                    Toaster.showShortToast(ResetPasswordActivity.this, R.string.screen_request_fail);
                } else {
                    Toaster.showShortToast(ResetPasswordActivity.this, bean.getMessage());
                }
            }
        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {
            PopupWindowUtils.getInstance().dismissDialog();
            Toaster.showShortToast(ResetPasswordActivity.this, R.string.screen_request_fail);
        }
    };
}
