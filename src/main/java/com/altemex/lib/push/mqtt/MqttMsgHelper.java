/*
 * Registers a device with the push server over HTTP. registerMqtt serialises a RegisterParam to
 * JSON with Gson, POSTs it to MqttTransportChannel.WEB_URL plus the register path, and parses the
 * response body into an MqttMessage. The call blocks for up to the connect and read timeouts, so
 * it must run off the main thread.
 */
package com.altemex.lib.push.mqtt;

import android.util.Log;

import com.google.gson.Gson;
import com.altemex.lib.push.mqtt.bean.MqttMessage;
import com.altemex.lib.push.mqtt.bean.RegisterParam;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 推送服务端的 HTTP 接口（同步调用，须在工作线程中执行）
 */
public class MqttMsgHelper {
    private static final String TAG = "MqttMsgHelper";
    public static final String REGISTER_PATH = "/push/v1/register";

    /**
     * 注册：以 JSON POST 注册参数，返回服务端应答；请求失败或应答无法解析时返回 null
     */
    public static MqttMessage registerMqtt(RegisterParam param) {
        HttpURLConnection conn = null;
        try {
            Gson gson = new Gson();
            // The body is encoded as UTF-8 to match the charset declared in the Content-Type
            // header.
            byte[] body = gson.toJson(param).getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(MqttTransportChannel.WEB_URL + REGISTER_PATH).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            // Any status other than 200 returns null without reading the body.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "register http code:" + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // The body is collected in 1 KB chunks and decoded once at the end, so a multibyte
            // UTF-8 character split across two chunks stays intact.
            while ((len = in.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            in.close();
            return gson.fromJson(bos.toString("UTF-8"), MqttMessage.class);
        } catch (Exception e) {
            // Network, I/O and JSON errors all end here with null, and the finally block
            // disconnects on every path.
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
