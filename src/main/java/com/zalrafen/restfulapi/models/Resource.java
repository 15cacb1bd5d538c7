/*
 * Immutable step of a request. As ResourceObservable builds them, data is set only with SUCCEED
 * and exception only with ERROR; every step of one call carries the same requestArgs.
 */
package com.zalrafen.restfulapi.models;

import com.zalrafen.restfulapi.errors.ApiException;

/**
 * One step of a request: LOADING, then SUCCEED with data or ERROR with exception, then COMPLETE.
 * isLocal tells data that came from the local copy; requestArgs are the arguments of the call.
 */
public class Resource<T> {
    public enum Status {LOADING, SUCCEED, ERROR, COMPLETE}

    public final Status status;
    public final T data;
    public final ApiException exception;
    public final boolean isLocal;
    public final Object[] requestArgs;

    public Resource(Status status, T data, ApiException exception, boolean isLocal, Object[] requestArgs) {
        this.status = status;
        this.data = data;
        this.exception = exception;
        this.isLocal = isLocal;
        this.requestArgs = requestArgs;
    }
}
