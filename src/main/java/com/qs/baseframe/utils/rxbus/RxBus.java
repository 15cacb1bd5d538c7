/*
 * Singleton bus over one PublishSubject: an event reaches only subscribers registered before it is
 * posted, filtered by class.
 */
package com.qs.baseframe.utils.rxbus;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Process-wide event bus: post() hands an event to every current subscriber of its class.
 */
public class RxBus {
    private static final RxBus instance = new RxBus();
    /**
     * toSerialized lets post run from several threads at once without breaking the subject's
     * call-order rules.
     */
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    public static RxBus getInstance() {
        return instance;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Observable<T> register(Class<T> eventType) {
        return bus.ofType(eventType);
    }
}
