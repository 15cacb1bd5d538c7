/*
 * Adapts RxJava's Observer callbacks into hooks for one API call: subscribing starts the request,
 * each item is a success, and the terminal event, error or completion, ends it. Errors reach
 * onFailure already turned into ApiException by RestfullApiManager.toApiException.
 */
package com.zalrafen.restfulapi;

import com.zalrafen.restfulapi.errors.ApiException;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An Rx Observer of one API call: onRequestStart when subscribed, onSuccess with the answer,
 * onFailure with the error as an ApiException, and onRequestEnd after either.
 */
public abstract class BaseApiObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
        onRequestStart();
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        onFailure(RestfullApiManager.toApiException(e));
        // Called after onFailure here because Rx sends onError in place of onComplete, so
        // onRequestEnd still runs exactly once.
        onRequestEnd();
    }

    @Override
    public void onComplete() {
        onRequestEnd();
    }

    public void onRequestStart() {
    }

    public abstract void onSuccess(T t);

    /**
     * @return true when the failure has been handled
     */
    public abstract boolean onFailure(ApiException e);

    public void onRequestEnd() {
    }
}
