/*
 * Event with two int codes and a typed payload, all set once. RxBus filters only by class, so
 * subscribers check request and type themselves.
 */
package com.qs.baseframe.utils.rxbus;

/**
 * Event posted on RxBus: request says who it is for, type what happened, data the payload.
 */
public class MsgEvent<T> {
    private int request;
    private int type;
    private T data;

    public MsgEvent(int request, int type, T data) {
        this.request = request;
        this.type = type;
        this.data = data;
    }

    public int getRequest() {
        return request;
    }

    public int getType() {
        return type;
    }

    public T getData() {
        return data;
    }
}
