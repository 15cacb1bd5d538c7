/*
 * Stand-in for the Qiniu Android SDK 8.x uploader (8.x is not served). put sends the whole file
 * with OkHttp as a form post (fields token, key, file) to the upload host and calls the handler
 * once, on OkHttp's callback thread (or at once on the caller's thread when the file or token
 * cannot be sent). Network failures are tried again up to retryMax times. ResponseInfo carries
 * the HTTP status, or -3 for a missing or unreadable file, -5 for an empty token, -6 for an
 * empty file, -1001 time-out, -1003 unknown host, -1004 cannot connect, -1005 connection lost.
 */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class UploadManager {
    /**
     * The host is fixed, whereas the SDK picks the upload host from the configured zone, by
     * default looked up for the token's bucket.
     */
    private static final String UPLOAD_URL = "http://upload.example/";
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private final Configuration config;
    private final OkHttpClient client;

    public UploadManager(Configuration config) {
        this.config = config;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(config.connectTimeout, TimeUnit.SECONDS)
                .readTimeout(config.responseTimeout, TimeUnit.SECONDS)
                .writeTimeout(config.responseTimeout, TimeUnit.SECONDS)
                .build();
    }

    /**
     * options is never read, unlike the SDK, which takes custom parameters, MIME type, progress
     * reporting and cancellation from it.
     */
    public void put(String filePath, final String key, String token, final UpCompletionHandler completionHandler,
                    UploadOptions options) {
        File file = filePath == null ? null : new File(filePath);
        if (file == null || !file.isFile() || !file.canRead()) {
            completionHandler.complete(key, new ResponseInfo(-3, "file unreadable: " + filePath), null);
            return;
        }
        if (file.length() == 0) {
            completionHandler.complete(key, new ResponseInfo(-6, "file is empty: " + filePath), null);
            return;
        }
        if (token == null || token.trim().isEmpty()) {
            completionHandler.complete(key, new ResponseInfo(-5, "no upload token"), null);
            return;
        }
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", token);
        if (key != null)
            form.addFormDataPart("key", key);
        form.addFormDataPart("file", file.getName(), RequestBody.create(OCTET_STREAM, file));
        final Request request = new Request.Builder().url(UPLOAD_URL).post(form.build()).build();
        send(request, key, completionHandler, 0);
    }

    private void send(final Request request, final String key, final UpCompletionHandler completionHandler,
                      final int tried) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (tried < config.retryMax) {
                    send(request, key, completionHandler, tried + 1);
                    return;
                }
                completionHandler.complete(key, new ResponseInfo(networkCode(e), String.valueOf(e)), null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                String body = null;
                try {
                    body = response.body() == null ? null : response.body().string();
                } catch (IOException e) {
                    // keep the status without a body
                } finally {
                    response.close();
                }
                JSONObject json = null;
                if (body != null && !body.isEmpty()) {
                    try {
                        json = new JSONObject(body);
                    } catch (JSONException e) {
                        // not JSON: no response object
                    }
                }
                String error = null;
                if (code != 200)
                    error = json == null ? "HTTP " + code : json.optString("message", json.optString("error", "HTTP " + code));
                completionHandler.complete(key, new ResponseInfo(code, error), json);
            }
        });
    }

    private static int networkCode(IOException e) {
        if (e instanceof SocketTimeoutException)
            return -1001;
        if (e instanceof UnknownHostException)
            return -1003;
        if (e instanceof ConnectException)
            return -1004;
        return -1005;
    }
}
