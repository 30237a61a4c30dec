/*
 * Every request goes through open(), which sets the timeouts and disables caching, and then either
 * through answer(), where an optional Request sets the method and writes a body before the
 * response code is read and a 200 body is read whole into memory, or through downFile, which
 * streams to disk. form() builds the Request for url-encoded posts and decode() turns bytes into a
 * Bitmap. Connections are always disconnected in a finally, and executeDelayed links a Handler
 * delay to the shared pool.
 */
package com.britelix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Blocking HTTP helpers on HttpURLConnection (call them off the UI thread, e.g. on sThreadPool).
 * None of them throws: failures give null or false.
 */
public class HttpUtils {

    /**
     * Connect timeout and per-read timeout; the read limit applies to each blocking read, not to
     * the whole transfer.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    /** The app's shared background pool; it grows as needed so long polls don't starve downloads. */
    public static final ExecutorService sThreadPool = Executors.newCachedThreadPool();

    /** Hands the task to sThreadPool once the delay has passed on the handler's thread. */
    public static void executeDelayed(Handler handler, final Runnable task, long delay) {
        // Only this wrapper is posted, so handler.removeCallbacks(task) cannot cancel it; the task
        // itself runs on a pool thread, never on the handler's.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sThreadPool.execute(task);
            }
        }, delay);
    }

    /** Sets a request up on its connection (not yet connected) and sends its body. */
    public interface Request {
        /**
         * Called after open() and before the response code is read; method and headers must be set
         * before the output stream is opened, as HttpURLConnection rejects them once connected.
         */
        void send(HttpURLConnection conn) throws java.io.IOException;
    }

    /** Posts params as an x-www-form-urlencoded (UTF-8) form; the response body, or null on any error. */
    public static String submitText(String url, Map<String, String> params) {
        return submitText(url, form(params));
    }

    /** Sends the request to url; the response body as UTF-8 text, or null on any error. */
    public static String submitText(String url, Request request) {
        // A non-200 answer also gives null, so error bodies are never returned.
        byte[] body = answer(url, request);
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    /** Posts params as a form and decodes the response as an image; null on any error. */
    public static Bitmap getBitmapFormPost(String url, Map<String, String> params) {
        return decode(answer(url, form(params)));
    }

    public static Bitmap getBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Plain GET; null when the answer isn't 200 or its body can't be decoded as an image.
        return decode(answer(url, null));
    }

    /**
     * Downloads url to savePath (parent directories are made). True when the whole body arrived;
     * otherwise the partial file is deleted and false returned.
     */
    public static boolean downFile(Context context, String url, String savePath) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath)) {
            return false;
        }
        File file = new File(savePath);
        HttpURLConnection conn = null;
        // started is set only once the output file is opened, so a failure before that leaves an
        // existing file at savePath untouched.
        boolean started = false;
        boolean ok = false;
        try {
            conn = open(url);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                // -1 when the server sends no length (e.g. chunked), and then any complete copy
                // counts as success at the check below; with a length of 1048576, a stream ending
                // at 600000 bytes gives false and the file is deleted.
                long expected = conn.getContentLengthLong();
                long count = 0;
                InputStream in = conn.getInputStream();
                try {
                    OutputStream out = new FileOutputStream(file);
                    started = true;
                    try {
                        count = MainUtils.copy(in, out);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                ok = expected < 0 || count == expected;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Runs after both streams are closed, including after an exception mid-copy.
        if (!ok && started) {
            file.delete();
        }
        return ok;
    }

    /** The last path segment of the url, without query or fragment. */
    public static String getFileName(String url) {
        if (url == null) {
            return "";
        }
        int end = url.length();
        int q = url.indexOf('?');
        if (q >= 0) {
            end = q;
        }
        int h = url.indexOf('#');
        if (h >= 0 && h < end) {
            end = h;
        }
        String path = url.substring(0, end);
        // lastIndexOf gives -1 when there is no '/', so the whole string is returned; a trailing
        // '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static HttpURLConnection open(String url) throws java.io.IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        return conn;
    }

    /** Opens url (a GET when request is null) and reads a 200 answer's body; null on any error. */
    private static byte[] answer(String url, Request request) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            if (request != null) {
                request.send(conn);
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // readAll closes the input stream; the connection is disconnected in the finally.
            return MainUtils.readAll(conn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A null map sends an empty POST body; null keys are skipped and null values sent as empty, in
     * the map's iteration order, so {"a":"x y"} becomes a=x+y.
     */
    private static Request form(final Map<String, String> params) {
        return new Request() {
            @Override
            public void send(HttpURLConnection conn) throws java.io.IOException {
                StringBuilder sb = new StringBuilder();
                if (params != null) {
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        if (e.getKey() == null) {
                            continue;
                        }
                        if (sb.length() > 0) {
                            sb.append('&');
                        }
                        sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                    }
                }
                byte[] body = sb.toString().getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Fixes Content-Length before the output stream is opened, so the body is sent
                // unbuffered; the bytes written must match body.length exactly.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
        };
    }

    private static Bitmap decode(byte[] data) {
        // Decoded from the whole body, so a slow stream can't cut the image short.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
