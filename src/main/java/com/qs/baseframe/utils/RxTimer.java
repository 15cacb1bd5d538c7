/*
 * Runs a callback once after a delay, or repeatedly at a fixed period, on the main thread or on a
 * given scheduler, using RxJava timers. Each instance holds one subscription: starting a timer
 * cancels the previous one, and cancel stops whichever is active.
 */
package com.qs.baseframe.utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class RxTimer {
    /**
     * Stored in onSubscribe and cleared by cancel, so null means no timer is running.
     */
    private Disposable disposable;

    /**
     * delay 默认在主线程执行
     */
    public void delay(long delay, Consumer<Long> consumer) {
        delay(delay, AndroidSchedulers.mainThread(), consumer);
    }

    /**
     * delay 在指定线程执行
     */
    public void delay(long delay, Scheduler scheduler, final Consumer<Long> consumer) {
        // Cancelling first keeps at most one timer per instance.
        cancel();
        // timer emits a single 0 after delay milliseconds and then completes, and onComplete
        // clears the subscription.
        Observable
                .timer(delay, TimeUnit.MILLISECONDS)
                .observeOn(scheduler)
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (consumer != null) {
                            try {
                                consumer.accept(aLong);
                            } catch (Exception e) {
                                // An exception thrown by consumer ends the timer through onError
                                // instead of reaching RxJava.
                                onError(e);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        cancel();
                    }

                    @Override
                    public void onComplete() {
                        cancel();
                    }
                });
    }

    /**
     * interval 默认在主线程执行
     */
    public void interval(long interval, Consumer<Long> consumer) {
        interval(interval, AndroidSchedulers.mainThread(), consumer);
    }

    /**
     * interval 在指定线程执行
     */
    public void interval(long interval, Scheduler scheduler, final Consumer<Long> consumer) {
        cancel();
        // Emits 0, 1, 2 and so on, with the first tick after one full period: an interval of 1000
        // gives ticks at 1 s, 2 s and 3 s. It never completes, so it runs until cancel is called
        // or the consumer throws.
        Observable.interval(interval, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(scheduler)
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (consumer != null) {
                            try {
                                consumer.accept(aLong);
                            } catch (Exception e) {
                                // A throwing consumer stops all later ticks.
                                onError(e);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        cancel();
                    }

                    @Override
                    public void onComplete() {
                        cancel();
                    }
                });
    }

    /**
     * 取消订阅
     */
    public void cancel() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
    }
}
