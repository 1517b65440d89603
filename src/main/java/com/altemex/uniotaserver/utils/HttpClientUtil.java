/*
 * Sends form-encoded POST requests over HttpURLConnection and reads the whole answer as a UTF-8
 * string, reporting any failure as the text "-1".
 */
package com.altemex.uniotaserver.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 表单 POST 请求
 */
public class HttpClientUtil {
    private static final String TAG = "HttpClientUtil";

    /**
     * 以 application/x-www-form-urlencoded 提交参数（null 作空串），返回应答正文；失败或非 200 时返回 "-1"
     */
    public static String submitPostData(String strUrl, Map<String, String> params, int timeout) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Pairs are joined with & in the map's iteration order, each key and value URL-encoded
            // as UTF-8: with a then b, {"a": "x y", "b": null} gives a=x+y&b=.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
            byte[] data = body.toString().getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(strUrl).openConnection();
            conn.setRequestMethod("POST");
            // The same timeout in milliseconds covers connecting and each read; 0 means wait
            // forever.
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            // getResponseCode sends the request and waits for the status; any code but 200, even
            // another 2xx, is reported as "-1".
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LogUtil.E(TAG, "http code " + code + " from " + strUrl);
                return "-1";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            in.close();
            // The body is read into memory until the end of the stream and decoded as UTF-8,
            // whatever charset the server declares.
            return bos.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.E(TAG, "post " + strUrl + " failed: " + e);
            return "-1";
        } finally {
            // disconnect runs on every path, including the early "-1" returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
