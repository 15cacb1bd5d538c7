/*
 * Sends HTTP GET and POST requests and downloads files through one shared OkHttp client, either
 * blocking or asynchronously. Each request method builds a Request, wraps it in a Call, and
 * chooses its mode by whether a callback is given: with no callback it executes on the calling
 * thread and returns the body text, and with a callback it enqueues the call and returns null.
 * Async results arrive on OkHttp's worker threads through the untyped HttpCallback, as either the
 * body String or the IOException. Downloads are async only and stream the body into a file.
 */
package com.qs.baseframe.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequest {
    /**
     * Content type of the String-body postRequest overload, which sends its text as UTF-8 JSON.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client is reused by every request here, so they all share its connection pool and async
     * dispatcher; the connect, write and read timeouts are 10, 15 and 30 seconds.
     */
    public static final OkHttpClient mHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static OkHttpClient httpClient() {
        return mHttpClient;
    }

    /**
     * Passing null selects the two-argument overload with no callback, so this blocks and returns
     * the body, or null on failure.
     */
    public static String getRequest(String url) {
        return getRequest(url, null);
    }

    /**
     * datas must not be null. Pairs are joined as key=value with '&' in the map's iteration order,
     * each key and value percent-encoded, e.g. {a=1, b=2} gives "a=1&b=2" and a url of base?a=1&b=2.
     * An empty map leaves baseurl unchanged.
     */
    public static String getRequest(String baseurl, Map<String, String> datas, final HttpCallback callback) {
        // The log line is built before the loop, from the raw map.
        Logger.d("getRequest url:" + baseurl + "  with:" + DataFormatUtils.objToJson(datas));

        StringBuilder query = new StringBuilder();
        for (Map.Entry<String,String> entry : datas.entrySet()) {
            if (query.length() > 0){
                query.append("&");
            }
            query.append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue()));
        }

        String url = query.length() > 0 ? new StringBuilder(baseurl).append("?").append(query).toString() : baseurl;

        return getRequest(url, callback);
    }

    /**
     * A null or empty url never reaches OkHttp: a given callback receives that same url value, and
     * the method returns null. With a callback the method always returns null and the result
     * arrives later.
     */
    public static String getRequest(String url, final HttpCallback callback) {
        if (TextUtils.isEmpty(url)){
            if (callback != null) callback.callback(url);
            return null;
        }

        Request.Builder builder = new Request.Builder().url(url);

        Call call = mHttpClient.newCall(builder.build());

        // Without a callback the call runs on this thread, so it must not be invoked from the
        // Android main thread.
        if (callback == null){
            try {
                Response response = call.execute();
                // string() reads the whole body into memory and closes it; the status code is not
                // checked, so an error page's body is returned like a success.
                return new String(response.body().string());
            } catch (IOException e) {
                Logger.e(e, Utils.getExceptionInfo(e));
                return null;
            }
        }else {
            // The callback runs on an OkHttp worker thread and receives an IOException on failure
            // or the body String on any response.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (null != callback) callback.callback(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String res = new String(response.body().string());
                    if (null != callback) callback.callback(res);
                }
            });
        }

        return null;
    }

    /**
     * Sends datas as an application/x-www-form-urlencoded body, adding each pair in the map's
     * iteration order; FormBody does the encoding, and datas must not be null.
     */
    public static String postRequest(final String url, Map<String, String> datas, final HttpCallback callback) {

        Logger.d("postRequest url:" + url + "  with:" + DataFormatUtils.objToJson(datas));

        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String,String> entry : datas.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }

        RequestBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        Call call = mHttpClient.newCall(request);

        if (callback == null){
            try {
                Response response = call.execute();
                return new String(response.body().string());
            } catch (IOException e) {
                Logger.e("http postRequest url:" + url + "  failure:%s", Utils.getExceptionInfo(e));
                return null;
            }
        }else {
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.e("http postRequest url:" + url + "  failure:%s", Utils.getExceptionInfo(e));
                    if (null != callback) callback.callback(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String res = new String(response.body().string());
                    Logger.d("response:" + res);
                    if (null != callback) callback.callback(res);
                }
            });
        }

        return null;
    }

    /**
     * Sends datas verbatim as the request body with the JSON content type; modes and callback
     * values match the form overload.
     */
    public static String postRequest(final String url, String datas, final HttpCallback callback) {

        Logger.d("postRequest url:" + url + "  with:" + datas);

        RequestBody body = RequestBody.create(JSON, datas);

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        Call call = mHttpClient.newCall(request);

        if (callback == null){
            try {
                Response response = call.execute();
                return new String(response.body().string());
            } catch (IOException e) {
                Logger.e("http postRequest url:" + url + "  failure:%s", Utils.getExceptionInfo(e));
                return null;
            }
        }else {
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.e("http postRequest url:" + url + "  failure:%s", Utils.getExceptionInfo(e));
                    if (null != callback) callback.callback(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String res = new String(response.body().string());
                    Logger.d("response:" + res);
                    if (null != callback) callback.callback(res);
                }
            });
        }

        return null;
    }

    /**
     * 异步下载网络文件，下载过程中不阻塞调用线程
     *
     * @param url      文件地址
     * @param path     下载路径
     * @param callback 下载回调
     */
    public static void download(final String url, final String path, final HttpCallback callback) {

        Request.Builder builder = new Request.Builder().url(url);

        Call call = mHttpClient.newCall(builder.build());

        // Always asynchronous, whether or not a callback is given; the callback gets the absolute
        // file path on success or an IOException.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (null != callback) callback.callback(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream in = null;
                FileOutputStream fos = null;
                try {

                    // contentLength() is -1 when the server sends no Content-Length, so such
                    // responses, like empty ones, are rejected and reported through onFailure.
                    if (response.body() == null || response.body().contentLength() < 1) {
                        throw new IOException("无响应数据");
                    }

                    in = response.body().byteStream();

                    if (in == null) {
                        throw new IOException("无响应数据流");
                    }
                    // Any old file at path is replaced, and missing parent directories are
                    // created, before writing starts.
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    fos = new FileOutputStream(file);
                    byte[] buf = new byte[1024];
                    int ch = -1;
                    int sum = 0;
                    long downLength = response.body().contentLength();

                    // Starting at 0 makes the first chunk log at once; afterwards progress is
                    // logged at most every 2 seconds, e.g. sum 512000 of downLength 1024000 prints
                    // 50.00%.
                    long lastProgressTime = 0;
                    while ((ch = in.read(buf)) != -1) {
                        fos.write(buf, 0, ch);
                        sum += ch;

                        if (System.currentTimeMillis() - lastProgressTime > 2000) {
                            Logger.d("download file progress【%.2f%%】 from %s", (1.0f * sum / downLength) * 100, url);
                            lastProgressTime = System.currentTimeMillis();
                        }

                    }
                    Logger.d("download file complete : " + file.getAbsolutePath());
                    // The stream is flushed and closed before the callback so the reported file is
                    // complete; the later close in finally then has no effect.
                    fos.flush();
                    fos.close();
                    if (callback != null) {
                        callback.callback(file.getAbsolutePath());
                    }
                } catch (IOException e) {
                    // Calls this Callback's own onFailure, so I/O errors while writing reach the
                    // caller's callback the same way as network errors.
                    onFailure(call, e);
                } finally {
                    // Closing errors are ignored so that one failing close does not skip the
                    // other.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Used here as a raw type, so one callback can receive a String, an IOException, or the empty
     * url; implementations must check the runtime type.
     */
    public static interface HttpCallback<T> {
        void callback(T t);
    }
}
