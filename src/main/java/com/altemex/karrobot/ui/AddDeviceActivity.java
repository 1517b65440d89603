/*
 * Puts its layout inside the base screen's rl_body, then binds the typed udid to the account when
 * the bind button is tapped. The request is sent under the BINDDEVICE tag, and onDestroy cancels
 * that tag. The answer is parsed as a ResponseCommonBean: errorCode 0 sends the udid back with
 * result 1001, while other answers show the server message or a generic failure text.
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
import com.altemex.karrobot.model.ResponseCommonBean;
import com.altemex.karrobot.util.JsonParseUtil;
import com.altemex.karrobot.util.Toaster;
import com.altemex.unikar.karlibrary.okhttp.HttpUtils;
import com.altemex.unikar.karlibrary.okhttp.OkHttpUtils;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds a robot to the account after its Wi-Fi setup, opened by ConnectNetworkActivity for a result:
 * the robot's udid is bound to the logged-in account, and the screen returns 1001 with
 * "edit_udid", which reloads the device list. A refusal is shown and the screen stays.
 */
public class AddDeviceActivity extends BaseActivity {
    /**
     * The same tag names the request and its cancellation, so the two must stay equal.
     */
    private final String BINDDEVICE = "bind_device";
    private EditText edit_udid;
    /**
     * Kept in a field so that the callback returns the udid that was sent, even if the text box
     * changed after sending.
     */
    private String udid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((RelativeLayout) findViewById(R.id.rl_body)).addView(
                getLayoutInflater().inflate(R.layout.activity_add_device, null),
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        setTitle(getString(R.string.add_device_title));
        edit_udid = (EditText) findViewById(R.id.edit_udid);
        // BaseActivity implements OnClickListener, so the onClick below receives the button's
        // taps.
        findViewById(R.id.btn_bind).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_bind) {
            hideKeyboard();
            // Surrounding spaces are dropped, so input of only spaces counts as empty and shows
            // the hint instead of sending.
            udid = edit_udid.getText().toString().trim();
            if (TextUtils.isEmpty(udid)) {
                Toaster.showShortToast(this, R.string.add_device_udid_hint);
                return;
            }
            HttpUtils.bindDevice(udid, this, BINDDEVICE, okCallBack);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        leftToRight();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the pending request stops its answer from setting a result or showing a toast
        // for a screen that is already gone.
        OkHttpUtils.getInstance().cancelTag(BINDDEVICE);
    }

    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object tag) {
        }

        @Override
        public void onAfter(Object tag) {
        }

        @Override
        public void onResponse(Object response, Object tag) {
            // A null response leaves bean null, which leads to the generic failure text below.
            ResponseCommonBean bean = response == null ? null
                    : JsonParseUtil.json2Object(response.toString(), ResponseCommonBean.class);
            if (bean != null && bean.getErrorCode() == 0) {
                Intent intent = new Intent();
                intent.putExtra("edit_udid", udid);
                // The result has to be set before finish for the caller to receive 1001 and the
                // udid.
                setResult(1001, intent);
                finish();
                leftToRight();
            } else if (bean == null || TextUtils.isEmpty(bean.getMessage())) {
                Toaster.showShortToast(AddDeviceActivity.this, R.string.screen_request_fail);
            } else {
                Toaster.showShortToast(AddDeviceActivity.this, bean.getMessage());
            }
        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {
            Toaster.showShortToast(AddDeviceActivity.this, R.string.screen_request_fail);
        }
    };
}
