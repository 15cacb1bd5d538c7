/*
 * Keeps one manager per base URL and, once config has run, one Retrofit on an OkHttpClient with a
 * disk cache and two interceptors. The application interceptor adds the Basic header from
 * credentials() and, unless the method's ResourceLoader policy has bit 1, forces the network; the
 * network interceptor sets the response's Cache-Control from bit 2. The credentials field is
 * shared by requests on any thread and by config, authNone and 401 answers. toApiException turns
 * every failure into one ApiException, and ApiCallAdapterFactory applies it to adapted return
 * types.
 */
package com.zalrafen.restfulapi;

import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrafen.restfulapi.annotation.ResourceLoader;
import com.zalrafen.restfulapi.errors.ApiException;
import com.zalrafen.restfulapi.models.ApiResponse;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Invocation;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Builds the Retrofit services of one REST base. Every request signs in with HTTP Basic as the
 * account in the default SharedPreferences (account_username, account_password), read on the first
 * request after config() or authNone() and kept until then (or until a 401).
 */
public class RestfullApiManager {
    private static final HashMap<String, RestfullApiManager> instances = new HashMap<>();
    /**
     * Shared by the Retrofit converter and the error-body parsing in toApiException; unknown JSON
     * fields are skipped rather than rejected.
     */
    static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String baseUrl;
    private Application application;
    private Retrofit retrofit;
    /**
     * Kept Authorization value, or null so the next request reads the account again; volatile
     * because OkHttp's threads read it while config, authNone and a 401 reset it.
     */
    private volatile String credentials;

    private RestfullApiManager(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Every caller with the same base URL gets the same manager, so one config serves them all.
     */
    public static synchronized RestfullApiManager getInstance(String baseUrl) {
        RestfullApiManager manager = instances.get(baseUrl);
        if (manager == null) {
            manager = new RestfullApiManager(baseUrl);
            instances.put(baseUrl, manager);
        }
        return manager;
    }

    /**
     * Gives the context of the account and of the local copies (an HTTP cache in its cache dir).
     */
    public synchronized void config(Application application) {
        this.application = application;
        credentials = null;
        // Retrofit is built only once: a later config changes the application used for preferences
        // but keeps the client, whose cache stays in the first application's cache dir.
        if (retrofit != null) {
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .cache(new Cache(new File(application.getCacheDir(), "restfulapi"), 10 * 1024 * 1024))
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request.Builder request = chain.request().newBuilder().header("Authorization", credentials());
                        // Without bit 1 the request must go to the server and the cache never
                        // answers it.
                        if ((policy(chain.request()) & 1) == 0) {
                            request.cacheControl(CacheControl.FORCE_NETWORK);
                        }
                        okhttp3.Response response = chain.proceed(request.build());
                        // Dropping the kept value makes the next request read the account from
                        // preferences again, for example after the password there changed.
                        if (response.code() == 401) {
                            credentials = null;
                        }
                        return response;
                    }
                })
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        // Only with bit 2 is the request's own Cache-Control copied onto the
                        // response; otherwise, or when the request has none, no-store keeps the
                        // cache empty. With policy 3 and a request header max-age=60, the answer
                        // is stored for 60 seconds and, since bit 1 lets the cache answer, repeats
                        // within that time can be served locally.
                        String cacheControl = (policy(chain.request()) & 2) == 0 ? null : chain.request().header("Cache-Control");
                        return chain.proceed(chain.request()).newBuilder()
                                .header("Cache-Control", cacheControl == null ? "no-store" : cacheControl).build();
                    }
                })
                .build();
        // ApiCallAdapterFactory is added before RxJava2's, so it sees each return type first and
        // can pass Observable and Completable on through nextCallAdapter.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(JacksonConverterFactory.create(mapper))
                .addCallAdapterFactory(new ApiCallAdapterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /**
     * config must have run first: until then retrofit is null.
     */
    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    /**
     * Forgets the account; the next request reads it again.
     */
    public void authNone() {
        credentials = null;
    }

    private String credentials() throws IOException {
        // The volatile field is read once, so a reset on another thread between the check and the
        // return cannot make this return null.
        String basic = credentials;
        if (basic == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
            String username = preferences.getString("account_username", "");
            String password = preferences.getString("account_password", "");
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                // intercept declares only IOException, so the ApiException travels as its cause;
                // toApiException unwraps it, giving error -426.
                throw new IOException(new ApiException(-426, "no account to sign in with"));
            }
            credentials = basic = Credentials.basic(username, password, StandardCharsets.UTF_8);
        }
        return basic;
    }

    /**
     * Requests without an Invocation tag or without the annotation get 0: always the network,
     * never stored.
     */
    private static int policy(Request request) {
        Invocation invocation = request.tag(Invocation.class);
        ResourceLoader loader = invocation == null ? null : invocation.method().getAnnotation(ResourceLoader.class);
        return loader == null ? 0 : loader.policy();
    }

    /**
     * Checks in order: an ApiException as is, one carried as cause (the interceptor's -426), an
     * HttpException by its Response, a JSON failure as -2, anything else as -1 with the
     * throwable's text.
     */
    static ApiException toApiException(Throwable t) {
        if (t instanceof ApiException) {
            return (ApiException) t;
        }
        if (t.getCause() instanceof ApiException) {
            return (ApiException) t.getCause();
        }
        if (t instanceof HttpException) {
            return toApiException(((HttpException) t).response());
        }
        if (t instanceof JsonProcessingException) {
            return new ApiException(-2, "cannot deserialize the answer: " + t.getMessage());
        }
        return new ApiException(-1, String.valueOf(t));
    }

    static ApiException toApiException(Response<?> response) {
        // 404 becomes -404 and other statuses keep their number; for example 422 with body
        // {"message":"bad"} gives error 422, reason bad, and response set to the parsed body.
        int error = response.code() == 404 ? -404 : response.code();
        try {
            ApiResponse<?> body = mapper.readValue(response.errorBody().string(), ApiResponse.class);
            // Falls back to "HTTP <code>" when the body carries no message.
            ApiException e = new ApiException(error, body.message() != null ? body.message() : "HTTP " + response.code());
            e.response = body;
            return e;
        } catch (IOException | RuntimeException e) {
            return new ApiException(error, "HTTP " + response.code() + ", cannot deserialize the error body: " + e.getMessage());
        }
    }

    /**
     * Serves ResourceObservable, and hands Observable and Completable on to RxJava2 with their
     * errors as ApiException.
     */
    private static class ApiCallAdapterFactory extends CallAdapter.Factory {
        /**
         * Returning null for types it does not handle makes Retrofit ask the next factory.
         */
        @Override
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            Class<?> rawType = getRawType(returnType);
            if (rawType == ResourceObservable.class) {
                // The body type is the single type argument, e.g. User for
                // ResourceObservable<User>, so the return type must be parameterized.
                final Type bodyType = getParameterUpperBound(0, (ParameterizedType) returnType);
                return new CallAdapter<Object, Object>() {
                    @Override
                    public Type responseType() {
                        return bodyType;
                    }

                    @Override
                    public Object adapt(Call<Object> call) {
                        return new ResourceObservable<>(call);
                    }
                };
            }
            if (rawType != Observable.class && rawType != Completable.class) {
                return null;
            }
            // nextCallAdapter skips this factory, so the RxJava2 adapter does the actual adapting
            // and this one only maps errors.
            @SuppressWarnings("unchecked")
            final CallAdapter<Object, Object> next = (CallAdapter<Object, Object>) retrofit.nextCallAdapter(this, returnType, annotations);
            return new CallAdapter<Object, Object>() {
                @Override
                public Type responseType() {
                    return next.responseType();
                }

                @Override
                public Object adapt(Call<Object> call) {
                    Object adapted = next.adapt(call);
                    // Completable and Observable have separate onErrorResumeNext signatures, so
                    // each is wrapped on its own; both replace any error with its ApiException.
                    if (adapted instanceof Completable) {
                        return ((Completable) adapted).onErrorResumeNext(new Function<Throwable, CompletableSource>() {
                            @Override
                            public CompletableSource apply(Throwable t) {
                                return Completable.error(toApiException(t));
                            }
                        });
                    }
                    @SuppressWarnings("unchecked")
                    Observable<Object> observable = (Observable<Object>) adapted;
                    return observable.onErrorResumeNext(new Function<Throwable, ObservableSource<Object>>() {
                        @Override
                        public ObservableSource<Object> apply(Throwable t) {
                            return Observable.error(toApiException(t));
                        }
                    });
                }
            };
        }
    }
}
