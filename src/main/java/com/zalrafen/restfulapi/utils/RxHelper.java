/*
 * Runs plain OkHttp requests on a client of its own, without the REST manager's account header or
 * cache, as Observables that work on the io scheduler, deliver on the main thread and end with the
 * owner's lifecycle. get parses one JSON answer; download writes the body to a file while
 * reporting progress. Both go through execute, which turns a non-2xx status into ApiException.
 */
package com.zalrafen.restfulapi.utils;

import androidx.lifecycle.LifecycleOwner;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle;
import com.zalrafen.restfulapi.errors.ApiException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rxhttp.wrapper.entity.Progress;

/**
 * Plain HTTP calls outside the REST API (no account), run on the io scheduler, answered on the
 * main thread and bound to the owner's lifecycle.
 */
public class RxHelper {
    /**
     * Shared by every call here; it has no cache and no interceptors.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * GETs url and reads its JSON as type.
     */
    public static <T> Observable<T> get(final String url, final Class<T> type, LifecycleOwner owner) {
        return Observable.fromCallable(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // try-with-resources closes the response once parsing ends or throws.
                try (Response response = execute(url)) {
                    return mapper.readValue(response.body().byteStream(), type);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(AndroidLifecycle.createLifecycleProvider(owner).<T>bindToLifecycle());
    }

    /**
     * Saves url to path, telling progress (on the main thread) as it goes, then emits path.
     */
    public static Observable<String> download(final String url, final String path, final Consumer<Progress> progress, LifecycleOwner owner) {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                File file = new File(path);
                // Creates missing parent folders before the file is opened.
                file.getParentFile().mkdirs();
                try (Response response = execute(url);
                     InputStream in = response.body().byteStream();
                     OutputStream out = new FileOutputStream(file)) {
                    // OkHttp gives -1 when the length is unknown, and that -1 then reaches
                    // Progress as total.
                    long total = response.body().contentLength();
                    long current = 0;
                    byte[] buffer = new byte[8192];
                    // Reading stops as soon as the subscriber disposes; each chunk of up to 8192
                    // bytes sends one Progress with the running count, e.g. 8192 then 16384 for a
                    // 16384-byte body.
                    for (int n; (n = in.read(buffer)) != -1 && !emitter.isDisposed(); ) {
                        out.write(buffer, 0, n);
                        current += n;
                        emitter.onNext(new Progress(current, total));
                    }
                }
                // Sent on the same Object stream after the file is closed, so the path follows
                // every Progress.
                emitter.onNext(path);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // Runs on the main thread since it comes after observeOn; Progress goes to
                        // the consumer here, and the ofType(String) after this drops it so
                        // subscribers see only the path.
                        if (o instanceof Progress) {
                            progress.accept((Progress) o);
                        }
                    }
                })
                .ofType(String.class)
                .compose(AndroidLifecycle.createLifecycleProvider(owner).<String>bindToLifecycle());
    }

    private static Response execute(String url) throws Exception {
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            // The response is closed before throwing because the caller never receives it; 404
            // becomes -404, other statuses stay, e.g. 500 gives error 500 with reason "HTTP 500"
            // and the url.
            throw new ApiException(response.code() == 404 ? -404 : response.code(), "HTTP " + response.code() + " " + url);
        }
        return response;
    }
}
