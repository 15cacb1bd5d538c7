/*
 * Wraps a byte-stream connection in RxJava pipelines so that connecting, writing, reading, closing
 * and event reporting each run as their own subscription. connect() subscribes the connector,
 * which calls the subclass's doInnerConnect on an io thread. On success it starts the polling
 * reader and the writer, then waits for the writer's emitter before it reports that the link is
 * connected. write() pushes bytes into that emitter, so doInnerWrite runs on io, while the reader
 * calls doInnerRead every 10 ms and forwards what it reads. Progress and data go out as
 * RemoteEvents through the emitter kept by observe(), and sendEvent drops events while no listener
 * is subscribed.
 */
package com.qs.movementdetect.remote;

import android.util.Log;

import com.orhanobut.logger.Logger;
import com.qs.baseframe.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 远程连接工具类，用于完成远程连接,提供以下能力：
 * 1.observe: 通过观察者模式获取进度与异常信息
 * 消息类型参见RemoteEvent和sendEvent方法
 * 2.write: 写入数据流，字节数组
 * 3.connect/close: 建立与断开连接
 */
public abstract class RemoteConnector {
    protected static final String TAG = "RemoteConnector";

    //region 以下对象分别对应5个操作：监听事件、连接、写入、读取、关闭
    protected final Observable observer;
    protected final Observable connector;
    protected final Consumer<Object> connector_observe;
    protected final Observable writer;
    protected final Observable closer;
    protected final Observable reader;
    /**
     * Set when the observe subscription starts and cleared on its dispose or by destroy; sendEvent
     * silently drops events while it is null or its referent is gone.
     */
    protected WeakReference<ObservableEmitter<RemoteEvent<byte[]>>> eventEmitter; //消息事件发生器，用来发送封装后的byte[]数据
    /**
     * Non-null from the moment connect subscribes until doInnerClose clears it; connect starts no
     * second attempt while it is set.
     */
    protected Disposable connector_dispose;//连接进程
    protected Disposable remote_event_dispose;//观察进程
    protected Disposable writer_dispose;//写入进程
    protected Disposable reader_dispose;//读取进程
    /**
     * Non-null only while a close is running; close() returns early, connect() does nothing and
     * isConnected is false during that time.
     */
    protected Disposable closer_dispose;//关闭进程
    //endregion

    protected WeakReference<ObservableEmitter<byte[]>> writeEmitter;//写数据发生器，用来调用RXJAVA写入网口
    /**
     * Also bounds the wait for the writer emitter after a successful connect.
     */
    protected final static int TIMEOUT_CONNECT = 10000; //连接超时时间（毫秒）

    //以下是java Socket公共变量
    protected InputStream mSocketInput = null;
    /**
     * Both streams are filled in by doInnerConnect; the reader is started only when mSocketInput
     * is non-null, and doInnerClose closes and nulls both.
     */
    protected OutputStream mSocketOutput = null;

    public RemoteConnector() {
        // The subscribe body stores the emitter, then sleeps in 100 ms steps on a computation
        // thread to keep the subscription open; events reach the listener on the main thread.
        observer = Observable.create(new ObservableOnSubscribe<RemoteEvent<byte[]>>() {
                    @Override
                    public void subscribe(ObservableEmitter<RemoteEvent<byte[]>> emitter) throws Exception {
                        // Serialized: io threads and the reader send events at the same time.
                        emitter = emitter.serialize();
                        eventEmitter = new WeakReference<ObservableEmitter<RemoteEvent<byte[]>>>(emitter);
                        // The loop also ends when destroy clears eventEmitter, so the computation
                        // thread is released.
                        while (!emitter.isDisposed() && eventEmitter != null) {
                            Thread.sleep(100);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
                .doOnDispose(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Clearing the reference makes sendEvent stop delivering once the listener
                        // is disposed.
                        eventEmitter = null;
                    }
                });
        connector = Observable.create(
                new ObservableOnSubscribe<Object>() {
                    @Override
                    public void subscribe(final ObservableEmitter<Object> emitter) throws Exception {
                        sendEvent(new RemoteEvent(RemoteEvent.CONNECTING, "正在连接"));
                        doInnerConnect();
                        // The single item is only a signal that connecting succeeded;
                        // connector_observe ignores it, and the completion runs the doOnComplete
                        // step below.
                        emitter.onNext(new Object());
                        emitter.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // SocketTimeoutException is itself an IOException, so it must be tested
                        // first to be reported as a timeout rather than a failure; after any
                        // error, doInnerClose releases what the attempt acquired and clears
                        // connector_dispose so a new connect is accepted.
                        if (throwable instanceof SocketTimeoutException
                                || throwable instanceof TimeoutException)
                            sendEvent(new RemoteEvent(RemoteEvent.CONNECT_TIMEOUT, "连接超时"));
                        else if (throwable instanceof IOException) {
                            sendEvent(new RemoteEvent(RemoteEvent.CONNECT_FAILED, "连接失败：" + throwable.getMessage()));
                        } else reportUncheckError(throwable);
                        doInnerClose();
                    }
                })
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        // A subclass that supplies no input stream gets no polling reader and must
                        // deliver received data itself.
                        if (mSocketInput != null) reader_dispose = reader.subscribe();
                        writer_dispose = writer.subscribe();
                        // The writer stores its emitter on an io thread, so this polls every 20 ms
                        // for up to 10000 ms, about 500 checks, before giving up.
                        long startMils = System.currentTimeMillis();
                        while (writeEmitter == null && System.currentTimeMillis() - startMils < TIMEOUT_CONNECT) {
                            Thread.sleep(20);
                        }
                        if (writeEmitter == null)
                            throw new SocketTimeoutException("连接响应超时");
                        else
                            sendEvent(new RemoteEvent(RemoteEvent.CONNECTED, "连接成功"));
                    }
                })
                // Errors end here: doOnError has reported them, and its doInnerClose has already
                // disposed this subscription, so they would go to RxJava's global handler.
                .onErrorResumeNext(Observable.empty())
                .doOnDispose(
                        new Action() {
                            @Override
                            public void run() throws Exception {
                                // Fires when doInnerClose disposes connector_dispose, so every
                                // teardown of a started connection reports CLOSED.
                                sendEvent(new RemoteEvent(RemoteEvent.CLOSED, "连接已断开"));
                            }
                        }
                );
        connector_observe = new Consumer<Object>() {
            @Override
            public void accept(Object nullValue) throws Exception {
            }
        };
        // Set here because the read fields are declared further down but must be ready before the
        // reader pipeline first ticks.
        readBytes = -1;
        readBuffer = new byte[1024];
        readStream = new ByteArrayOutputStream();
        // Ticks every 10 ms on io; any exception from doInnerRead ends the interval, and both
        // doOnError and doAfterTerminate call close, the second call returning early while the
        // first close is still running.
        reader = Observable.interval(10, TimeUnit.MILLISECONDS, Schedulers.io())
                .doOnNext(
                        new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                doInnerRead();
                            }
                        })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        close();
                        if (throwable instanceof InterruptedException) {
                            // 中断异常不上报
                        } else reportUncheckError(throwable);
                    }
                })
                .doAfterTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                        // 读取结束后关闭连接
                        close();
                    }
                });
        // The emitter is stored and never completed, so the writer stays open until disposed;
        // observeOn(io) hands items to doWrite one at a time, so writes do not overlap.
        writer = Observable.create(
                new ObservableOnSubscribe<byte[]>() {
                    @Override
                    public void subscribe(ObservableEmitter<byte[]> emitter) throws Exception {
                        writeEmitter = new WeakReference<ObservableEmitter<byte[]>>(emitter);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] bytes) throws Exception {
                        doWrite(bytes);
                    }
                })
                .doOnDispose(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Once cleared, write() reports a send failure instead of queuing data.
                        writeEmitter = null;
                    }
                });
        // Emits one item whose map runs doInnerClose on io; when it terminates, it reports the
        // close and clears closer_dispose so close and connect are accepted again.
        closer = Observable.just(new Object())
                .map(new Function<Object, Object>() {
                    @Override
                    public Object apply(Object nullValue) throws Exception {
                        doInnerClose();
                        return nullValue;
                    }
                })
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .doAfterTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                        sendEvent(new RemoteEvent(RemoteEvent.CLOSING, "连接已断开"));
                        if (closer_dispose != null && !closer_dispose.isDisposed())
                            closer_dispose.dispose();
                        closer_dispose = null;
                    }
                });
    }


    //调用该方法进行消息监听
    public void observe(Consumer<RemoteEvent<byte[]>> listener) {
        // The listener receives events on the main thread; the emitter is stored asynchronously on
        // a computation thread, so events sent immediately after this call can be dropped.
        remote_event_dispose = observer.subscribe(listener);
    }

    //打印bytes数据
    public String printBytes(String tag, byte[] data) {
        // With a null tag nothing is logged and only the string is returned; null data returns
        // null.
        if (data == null) {
            if (null != tag)
                Log.d(tag, "null data");
            return null;
        }
        StringBuilder str = new StringBuilder();
        for (byte db : data) {
            // Masking gives 0..255, so byte -1 prints as FF; the bytes {0x01, -85} become " 01
            // AB".
            str.append(" ").append(String.format("%02X", db & 0xff));
        }
        if (null != tag)
            Log.d(tag, str.toString());
        return str.toString();
    }

    //向网络写入数据
    private void doWrite(byte[] data) throws Exception {
        // Runs on the writer's io thread; a failed write becomes a SEND_FAILED event instead of an
        // error, so the writer keeps running and later writes still go through.
        printBytes("RemoteConnector tcp write", data);
        try {
            doInnerWrite(data);
            sendEvent(new RemoteEvent(RemoteEvent.SENDED, "数据发送成功", data));
        } catch (Exception e) {
            sendEvent(new RemoteEvent(RemoteEvent.SEND_FAILED, "数据发送失败：" + e.getMessage(), data));
        }
    }

    //处理消息事件，调用监听函数
    protected void sendEvent(RemoteEvent event) {
        // Every event is logged, even when there is no listener to deliver it to; events can come
        // from several threads, which is why the emitter was serialized.
        Logger.d("Remote Connector sendEvent:%d -> %s", event.code, event.message);
        if (eventEmitter == null || eventEmitter.get() == null) return;
        eventEmitter.get().onNext(event);
    }

    //子类应该实现你自己的网络连接
    protected abstract void doInnerConnect() throws Exception;

    protected void doInnerWrite(byte[] data) throws Exception {
        // The IOException thrown here is caught by doWrite and reported as SEND_FAILED.
        if (mSocketOutput == null) throw new IOException("连接已关闭");
        mSocketOutput.write(data);
    }

    //region 读取相关字段
    protected int readBytes;
    /**
     * At most 1024 bytes are taken per tick, so a longer message arrives as several RECEIVED
     * events.
     */
    protected final byte[] readBuffer;
    protected final ByteArrayOutputStream readStream;

    //每隔10ms调用一次
    protected void doInnerRead() throws Exception {
        // Any IOException thrown here ends the reader interval, which then closes the connection.
        if (mSocketInput == null) throw new IOException("连接已关闭");
        try {
            // Blocks until data arrives or the socket read timeout fires. -1 (end of stream: the
            // far end closed) stops polling; 0 only skips this tick.
            readBytes = mSocketInput.read(readBuffer);
            if (readBytes == -1) throw new IOException("连接已关闭");
            if (readBytes < 1) return;
            if (readBuffer == null || readBuffer.length < 1) return;
            // Copying through the stream gives the listener an array of exactly readBytes bytes; a
            // 5-byte read yields a 5-byte array rather than the 1024-byte buffer.
            readStream.reset();
            readStream.write(readBuffer, 0, readBytes);
            onReceivedDatas(readStream.toByteArray());
        } catch (SocketTimeoutException ex) {
            //读取超时，忽略
        } catch (SocketException ex) {
            // Any socket error (closed, reset, aborted) stops polling.
            throw new IOException("连接已关闭");
        }
    }

    /**
     * 接收数据后触发，子类可进行复写
     */
    protected void onReceivedDatas(final byte[] data) {
        // Empty or null input produces no event.
        if (null == data || data.length < 1) return;
        sendEvent(new RemoteEvent(RemoteEvent.RECEIVED, "收到数据", data));
        printBytes("RemoteConnector tcp received", data);
    }
    //endregion

    //相关置空操作
    protected void doInnerClose() {
        // Every step checks for null, so repeated calls are harmless; disposing connector_dispose
        // triggers its CLOSED event, and stream close errors are ignored.
        writeEmitter = null;
        if (writer_dispose != null && !writer_dispose.isDisposed())
            writer_dispose.dispose();
        if (reader_dispose != null && !reader_dispose.isDisposed())
            reader_dispose.dispose();
        if (connector_dispose != null && !connector_dispose.isDisposed())
            connector_dispose.dispose();
        if (mSocketInput != null)
            try {
                mSocketInput.close();
            } catch (Exception e) {
            }
        if (mSocketOutput != null)
            try {
                mSocketOutput.close();
            } catch (Exception e) {
            }
        writer_dispose = null;
        reader_dispose = null;
        connector_dispose = null;
        mSocketInput = null;
        mSocketOutput = null;
    }

    //用于显示异常信息
    protected void reportUncheckError(Throwable throwable) {
        Logger.e("RemoteConnector reportUncheckError:" + Utils.getExceptionInfo(throwable));
    }

    public boolean isConnected() {//子类可复写
        // The final term makes the connection count as down as soon as a close has started.
        return connector_dispose != null
                && mSocketInput != null && mSocketOutput != null
                && writeEmitter != null
                && closer_dispose == null;
    }

    //调用该方法断开连接
    public synchronized void close() {
        // Synchronized with connect; a close requested while another is running is ignored.
        if (closer_dispose != null) return;
        sendEvent(new RemoteEvent(RemoteEvent.CLOSING, "正在断开连接"));
        // Kept as soon as subscribed, before the closer runs on io: its end clears it again.
        closer.doOnSubscribe(d -> closer_dispose = (Disposable) d).subscribe();
    }

    //调用该方法进行连接
    public synchronized void connect() {
        // An already-connected link only repeats the CONNECTED event; while a connect or close is
        // in progress, the call does nothing and reports nothing.
        if (isConnected()) {
            sendEvent(new RemoteEvent(RemoteEvent.CONNECTED, "已连接"));
        } else if (connector_dispose == null && closer_dispose == null) {
            // Kept as soon as subscribed: a connect that fails before subscribe() returns must find
            // it to dispose and clear it, or every later connect is refused.
            connector.doOnSubscribe(d -> connector_dispose = (Disposable) d).subscribe(connector_observe);
        }
    }

    /**
     * 用于向服务端发送字节数组
     */
    public void write(byte[] data) {
        // SENDING is always reported first; the outcome is reported later by doWrite on the writer
        // thread, or at once as SEND_FAILED when no writer emitter exists.
        sendEvent(new RemoteEvent(RemoteEvent.SENDING, "正在发送数据", data));
        if (null == writeEmitter || null == writeEmitter.get()) {
            sendEvent(new RemoteEvent(RemoteEvent.SEND_FAILED, "数据发送失败：未连接", data));
            return;
        }
        writeEmitter.get().onNext(data);
    }

    //用于手动释放对象持有时，如Activity页面退出时
    public void destroy() {
        // Clearing the emitter first ends the observer's sleep loop, so the events that close()
        // sends no longer reach the listener.
        eventEmitter = null;
        if (remote_event_dispose != null && !remote_event_dispose.isDisposed())
            remote_event_dispose.dispose();
        remote_event_dispose = null;
        close();
    }
}
