/*
 * Replaces LiveData's keep-only-the-last-value behaviour with a queue: each postValue becomes its
 * own setValue on the main thread, and setValue without an active observer stores the value in
 * pending until onActive replays the values in order.
 */
package com.zalrafen.restfulapi.models;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import java.util.LinkedList;

/**
 * A LiveData that hands on every value in order: posted values are not merged, and values set
 * while no observer is active wait until one is.
 */
public class LinearLiveData<T> extends MutableLiveData<T> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedList<T> pending = new LinkedList<>();

    @Override
    public void postValue(final T value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setValue(value);
            }
        });
    }

    @Override
    public void setValue(T value) {
        if (hasActiveObservers()) {
            super.setValue(value);
        } else {
            pending.add(value);
        }
    }

    @Override
    protected void onActive() {
        // Rechecks activity each turn because an observer may become inactive while handling a
        // value; the rest then waits for the next onActive.
        while (hasActiveObservers() && !pending.isEmpty()) {
            super.setValue(pending.poll());
        }
    }
}
