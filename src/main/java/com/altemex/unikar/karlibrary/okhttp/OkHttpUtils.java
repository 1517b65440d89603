/*
 * Wraps one OkHttpClient to send form or multipart POSTs off the main thread and report back on
 * it. Each request method builds a body, tags the request and calls enqueue. enqueue runs onBefore
 * on the main thread, queues the call, stores the clock gap to the server's Date header, and
 * routes success or failure through deliver. deliver posts the result to the main-thread Handler
 * and drops it if the call has been cancelled by then. cancelTag finds calls by tag in the
 * client's queued and running sets.
 */
package com.altemex.unikar.karlibrary.okhttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.altemex.unikar.karlibrary.util.SharedPreferencesHelper;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asynchronous POST requests. Each request carries the caller's tag, so cancelTag stops it. The
 * callbacks run on the main thread: onBefore, then onResponse (the body text) or onError, then
 * onAfter. A cancelled request gets no further callback.
 */
public class OkHttpUtils {
    /**
     * Every uploaded file is sent with this generic binary type, whatever its real content is.
     */
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    /**
     * Created lazily by getInstance(); the synchronized method stops two threads from building two
     * clients.
     */
    private static OkHttpUtils mInstance;
    private final OkHttpClient mClient;
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread, whichever thread created
     * the instance.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private OkHttpUtils(OkHttpClient client) {
        mClient = client;
    }

    public static synchronized OkHttpUtils getInstance() {
        if (mInstance == null) {
            // 15 s to connect and 30 s per read; these time-outs apply only to the shared
            // instance.
            mInstance = new OkHttpUtils(new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build());
        }
        return mInstance;
    }

    /**
     * An instance that sends through the given client (its own time-outs).
     */
    public static OkHttpUtils getInstance(OkHttpClient client) {
        // Not cached: each call returns a new wrapper, and cancelTag on it sees the calls of the
        // client it wraps.
        return new OkHttpUtils(client);
    }

    /**
     * tag must be non-null because tag.equals is called on it. A call cancelled while it runs can
     * still fail inside OkHttp, but deliver then drops the result.
     */
    public void cancelTag(Object tag) {
        for (Call call : mClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : mClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * Form POST of params.
     */
    public void postAsyn(Context context, Object tag, String url, Map<String, String> params, OkCallBack callBack) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A null value is sent as an empty string, because FormBody needs a non-null value.
            builder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        // The tag set here is the one that cancelTag matches and the callbacks receive.
        enqueue(context, new Request.Builder().url(url).tag(tag).post(builder.build()).build(), callBack);
    }

    /**
     * Multipart POST of params and files (part name to file).
     */
    public void postAsynWithFile(Context context, Object tag, String url, Map<String, String> params,
                                 Map<String, File> files, OkCallBack callBack) {
        // FORM gives a multipart/form-data body.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        addTextParts(builder, params);
        for (Map.Entry<String, File> entry : files.entrySet()) {
            File file = entry.getValue();
            // The body only keeps the File, so a missing or unreadable file fails when OkHttp
            // writes it, and that failure reaches onError.
            builder.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(OCTET_STREAM, file));
        }
        enqueue(context, new Request.Builder().url(url).tag(tag).post(builder.build()).build(), callBack);
    }

    /**
     * Multipart POST of text parts and files (part name to file path), with extra headers.
     */
    public void postAsynWithPicAndHeader(Context context, Object tag, String url, Map<String, String> params,
                                         Map<String, String> filePaths, Map<String, String> headers,
                                         OkCallBack callBack) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        addTextParts(builder, params);
        for (Map.Entry<String, String> entry : filePaths.entrySet()) {
            // Each path becomes a File here; the file name sent is the last part of the path.
            File file = new File(entry.getValue());
            builder.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(OCTET_STREAM, file));
        }
        Request.Builder request = new Request.Builder().url(url).tag(tag).post(builder.build());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // A null header value is sent empty, as in the form methods.
            request.addHeader(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        enqueue(context, request.build(), callBack);
    }

    /**
     * Shared by both multipart methods; a null value becomes an empty part.
     */
    private static void addTextParts(MultipartBody.Builder builder, Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
    }

    /**
     * onBefore is run or posted before the call is queued. On the main thread it runs at once,
     * inside this method. From another thread it is posted first, and because the Handler runs
     * tasks in order, it still comes before any answer.
     */
    private void enqueue(final Context context, final Request request, final OkCallBack callBack) {
        // Read once, so every callback gets the same tag object.
        final Object tag = request.tag();
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callBack.onBefore(request, tag);
            }
        });
        // OkHttp runs these two methods on its own worker threads; all UI work goes through
        // deliver.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // response is null on a network failure, so onError handlers must allow for that.
                deliverError(call, null, e, tag, callBack);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Runs before the status check, so even an error answer updates the stored offset.
                // For a local clock of 1000005000 ms and a server Date of 1000000000 ms, it stores
                // +5000. The Date header has whole-second precision, so the offset can be off by
                // up to a second.
                Date serverDate = response.headers().getDate("Date");
                // serverDate is null when the header is missing or cannot be parsed; context may
                // be null too, and in either case nothing is stored.
                if (serverDate != null && context != null) {
                    SharedPreferencesHelper.setTimeDifference(context,
                            System.currentTimeMillis() - serverDate.getTime());
                }
                try {
                    // A non-2xx code becomes an IOException such as "HTTP 404". The response is
                    // passed along but is closed in finally before onError runs, so only its code
                    // and headers are of use.
                    if (!response.isSuccessful()) {
                        deliverError(call, response, new IOException("HTTP " + response.code()), tag, callBack);
                        return;
                    }
                    // The body is read fully into memory here on the worker thread, because the
                    // response is closed before the main-thread task runs.
                    final String body = response.body().string();
                    deliver(call, new Runnable() {
                        @Override
                        public void run() {
                            callBack.onResponse(body, tag);
                            callBack.onAfter(tag);
                        }
                    });
                } catch (IOException e) {
                    deliverError(call, response, e, tag, callBack);
                } finally {
                    // Frees the connection whether the answer succeeded, failed or threw.
                    response.close();
                }
            }
        });
    }

    /**
     * onAfter follows onError in the same posted task, so a cancel skips both together.
     */
    private void deliverError(final Call call, final Response response, final Exception e, final Object tag,
                              final OkCallBack callBack) {
        deliver(call, new Runnable() {
            @Override
            public void run() {
                callBack.onError(call, response, e, tag);
                callBack.onAfter(tag);
            }
        });
    }

    /**
     * The cancel check runs on the main thread just before the callback. A cancelTag made after
     * the answer arrived, but before this task runs, still suppresses it. onBefore does not pass
     * through here, so it is never suppressed.
     */
    private void deliver(final Call call, final Runnable runnable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!call.isCanceled()) {
                    runnable.run();
                }
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        // Already on the main thread, it runs at once instead of waiting behind queued work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    /**
     * All four run on the main thread. A cancelled call still gets onBefore but neither onAfter
     * nor the result.
     */
    public static abstract class OkCallBack {
        public abstract void onBefore(Request request, Object tag);

        public abstract void onAfter(Object tag);

        /**
         * response is the body String, read before the response was closed.
         */
        public abstract void onResponse(Object response, Object tag);

        /**
         * response is null on a network failure and closed otherwise; tag is the request's tag.
         */
        public abstract void onError(Call call, Response response, Exception e, Object tag);
    }
}
