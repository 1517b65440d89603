package com.altemex.karrobot.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.util.Toaster;
import com.altemex.unikar.karlibrary.okhttp.OkHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Base of the plain screens that show what one server call answers, under the udid of the device
 * they were opened for (the extra "udid", when there is one).
 */
public abstract class SummaryActivity extends BaseActivity {
    protected String udid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated into rl_body directly, so that the layout keeps its own width and height.
        getLayoutInflater().inflate(R.layout.layout_device_summary, (RelativeLayout) findViewById(R.id.rl_body));
        udid = getIntent().getStringExtra("udid");
        TextView tv_device_udid = (TextView) findViewById(R.id.tv_device_udid);
        tv_device_udid.setText(getString(R.string.device_udid, udid));
        tv_device_udid.setVisibility(udid == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Handed an answer with err 0, on the main thread.
     */
    protected abstract void onAnswer(JSONObject answer) throws JSONException;

    protected void show(String text) {
        ((TextView) findViewById(R.id.tv_summary)).setText(text);
    }

    /**
     * Passes an answer with err 0 to onAnswer; a refusal shows its message, a failure a general one.
     */
    protected final OkHttpUtils.OkCallBack callBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object tag) {
        }

        @Override
        public void onAfter(Object tag) {
        }

        @Override
        public void onResponse(Object response, Object tag) {
            try {
                JSONObject answer = new JSONObject(response.toString());
                if (answer.optInt("err", -1) == 0) {
                    onAnswer(answer);
                } else {
                    Toaster.showShortToast(SummaryActivity.this, answer.optString("message"));
                }
            } catch (JSONException e) {
                Toaster.showShortToast(SummaryActivity.this, R.string.screen_request_fail);
            }
        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {
            Toaster.showShortToast(SummaryActivity.this, R.string.screen_request_fail);
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        leftToRight();
    }
}
