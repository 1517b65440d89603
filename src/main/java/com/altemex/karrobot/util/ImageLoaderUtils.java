/*
 * Loads a URL's image into an ImageView without blocking the UI. The view first gets the
 * placeholder and the URL as its tag. A new thread then downloads and decodes the bitmap, and the
 * result is posted back through a handler bound to the main looper. On the main thread the tag is
 * checked again, so a late download cannot overwrite a view, such as a recycled list row, that has
 * since been given another URL.
 */
package com.altemex.karrobot.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images from URLs into ImageViews on a background thread.
 */
public class ImageLoaderUtils {
    private static ImageLoaderUtils instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoaderUtils getInstance() {
        if (instance == null) {
            instance = new ImageLoaderUtils();
        }
        return instance;
    }

    /**
     * Shows the placeholder, then the downloaded image once it arrives. The placeholder stays when
     * the URL is empty or the download fails, and a view asked for another URL meanwhile keeps
     * that one.
     */
    public void getImgFromNetByUrl(final String url, final ImageView imageView, final int placeholderResId) {
        // The tag is set first so that a later call on the same view replaces it, which makes
        // every older download drop its result.
        imageView.setTag(url);
        imageView.setImageResource(placeholderResId);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Views may only be changed on the main thread, hence the post. For
                        // example, a view asked for A and then B keeps B even when A finishes
                        // last.
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    private Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each give up after 10 seconds; a timeout ends in the catch
            // and leaves the placeholder.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A non-200 status, an undecodable body (decodeStream returns null) or any exception
            // all yield null, and the caller then keeps the placeholder.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
