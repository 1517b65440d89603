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
 */
public class RegistAccountActivity extends BaseActivity {
    private final String REGISTREQUEST = "regist_request";
    private EditText edit_phone;
    private EditText edit_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = getLayoutInflater().inflate(R.layout.activity_regist_account, null);
        ((RelativeLayout) findViewById(R.id.rl_body)).addView(rootView,
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        setTitle(getString(R.string.regist_account));
        findViewById(R.id.btn_back).setOnClickListener(this);
        edit_phone = (EditText) findViewById(R.id.edit_phone);
        edit_password = (EditText) findViewById(R.id.edit_password);
        findViewById(R.id.btn_regist).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                backToLogin();
                break;
            case R.id.btn_regist:
                hideKeyboard();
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
                HttpUtils.register(this, REGISTREQUEST, phone, password, okCallBack);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        backToLogin();
    }

    private void backToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
        leftToRight();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OkHttpUtils.getInstance().cancelTag(REGISTREQUEST);
    }

    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object tag) {
            PopupWindowUtils.getInstance().showDialog(getString(R.string.registing), RegistAccountActivity.this);
        }

        @Override
        public void onAfter(Object tag) {
        }

        @Override
        public void onResponse(Object response, Object tag) {
            ResponseBean bean = response == null ? null
                    : JsonParseUtil.json2Object(response.toString(), ResponseBean.class);
            if (bean != null && "0000".equals(bean.getReturnCode())) {
                PopupWindowUtils.getInstance().showResult(getString(R.string.regist_succ), new Runnable() {
                    @Override
                    public void run() {
                        PopupWindowUtils.getInstance().dismissDialog();
                        backToLogin();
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

    private void showRefusal(ResponseBean bean) {
        if (bean == null || TextUtils.isEmpty(bean.getMessage())) {
            Toaster.showShortToast(this, R.string.screen_request_fail);
        } else {
            Toaster.showShortToast(this, bean.getMessage());
        }
    }
}
