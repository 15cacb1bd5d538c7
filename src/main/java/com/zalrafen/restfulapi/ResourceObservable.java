/*
 * Wraps one Retrofit Call and, on each observe, runs a fresh copy on the io scheduler. Its steps
 * are posted as Resources into a LinearLiveData, so observers see LOADING, then SUCCEED or ERROR,
 * then COMPLETE, in that order.
 */
package com.zalrafen.restfulapi;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.zalrafen.restfulapi.models.LinearLiveData;
import com.zalrafen.restfulapi.models.Resource;

import io.reactivex.schedulers.Schedulers;
import retrofit2.Call;
import retrofit2.Invocation;
import retrofit2.Response;

/**
 * An API call whose steps (LOADING, SUCCEED or ERROR, COMPLETE) are posted as Resources; each
 * observe() runs the call once more.
 */
public class ResourceObservable<T> {
    private final Call<T> call;

    ResourceObservable(Call<T> call) {
        this.call = call;
    }

    public void observe(LifecycleOwner owner, Observer<Resource<T>> observer) {
        LinearLiveData<Resource<T>> data = new LinearLiveData<>();
        data.observe(owner, observer);
        observe(data);
    }

    public void observe(final LinearLiveData<Resource<T>> data) {
        // A Retrofit Call can execute only once, so each observe runs a clone and the kept call is
        // never executed.
        final Call<T> call = this.call.clone();
        // Retrofit tags each request it builds with an Invocation, which gives the service
        // method's arguments; every Resource repeats them as requestArgs.
        final Object[] args = call.request().tag(Invocation.class).arguments().toArray();
        data.postValue(new Resource<T>(Resource.Status.LOADING, null, null, false, args));
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                try {
                    Response<T> response = call.execute();
                    if (response.isSuccessful()) {
                        // isLocal is true when OkHttp had no network response, that is, when the
                        // answer came from its cache.
                        data.postValue(new Resource<T>(Resource.Status.SUCCEED, response.body(), null,
                                response.raw().networkResponse() == null, args));
                    } else {
                        data.postValue(new Resource<T>(Resource.Status.ERROR, null,
                                RestfullApiManager.toApiException(response), false, args));
                    }
                } catch (Throwable t) {
                    data.postValue(new Resource<T>(Resource.Status.ERROR, null,
                            RestfullApiManager.toApiException(t), false, args));
                }
                // Posted after the result on every path, including a thrown failure, so observers
                // can rely on a final COMPLETE.
                data.postValue(new Resource<T>(Resource.Status.COMPLETE, null, null, false, args));
            }
        });
    }
}
