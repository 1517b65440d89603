// Stand-in for Huawei's push SDK (HMS): the push API. No HMS service exists here: the token is made
// from the app's package name and sent to the app's PushReceiver as a REGISTRATION broadcast, and
// the push state is sent as a RECEIVE broadcast. Pass-through messages are RECEIVE broadcasts with
// PushReceiver.EXTRA_MSG_DATA (bytes), sent by whoever plays the HMS service (e.g. a test).
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.ResultCallback;

import java.util.UUID;

public class HuaweiPush {
    public static final String PUSH_API = "HuaweiPush.API";

    public static class PendingResult<R> {
        private final R result;

        PendingResult(R result) {
            this.result = result;
        }

        public void setResultCallback(final ResultCallback<R> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }

    public static class HuaweiPushApi {
        static volatile boolean normalMsgEnabled = true;
        static volatile boolean notifyMsgEnabled = true;

        /**
         * Answers the token and also delivers it to the app's PushReceiver.onToken; a disconnected
         * client gets a null token and no broadcast.
         */
        public static PendingResult<TokenResult> getToken(HuaweiApiClient client) {
            if (client == null || !client.isConnected()) {
                return new PendingResult<TokenResult>(new TokenResult(null));
            }
            Context context = client.getContext();
            String token = UUID.nameUUIDFromBytes(context.getPackageName().getBytes())
                    .toString().replace("-", "");
            Intent intent = new Intent(PushReceiver.ACTION_REGISTRATION);
            intent.setPackage(context.getPackageName());
            intent.putExtra(PushReceiver.EXTRA_TOKEN, token);
            intent.putExtra(PushReceiver.EXTRA_BELONG_ID, context.getPackageName());
            context.sendBroadcast(intent);
            return new PendingResult<TokenResult>(new TokenResult(token));
        }

        /** Sends the connection state to the app's PushReceiver.onPushState. */
        public static void getPushState(HuaweiApiClient client) {
            if (client == null) {
                return;
            }
            Context context = client.getContext();
            Intent intent = new Intent(PushReceiver.ACTION_RECEIVE);
            intent.setPackage(context.getPackageName());
            intent.putExtra(PushReceiver.EXTRA_PUSH_STATE, client.isConnected());
            context.sendBroadcast(intent);
        }

        /** While disabled, pass-through messages are not handed to onPushMsg. */
        public static void enableReceiveNormalMsg(HuaweiApiClient client, boolean enable) {
            normalMsgEnabled = enable;
        }

        /** While disabled, notification events are not handed to onEvent. */
        public static void enableReceiveNotifyMsg(HuaweiApiClient client, boolean enable) {
            notifyMsgEnabled = enable;
        }
    }
}
