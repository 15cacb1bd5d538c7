/*
 * Runs a measurement through the Bt480Bluetooth driver instead of exchanging command bytes.
 * startDetect() subscribes bt480Process, which connects to the bound address and waits for warm-up
 * and then white check by polling the driver's static status. It then starts measuring and
 * completes. bt480Result forwards progress text to the listener, stops on error, and on completion
 * calls startDetect(true) to enter the base step flow. In that flow the command hooks send
 * nothing; they call processDatas(null) themselves, and readings are copied from static fields of
 * the driver's Util class. notifyStopDetect disposes the chain, shuts the driver down and nulls
 * it, and that null makes check() and the skip-connect start bail out.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lorlanor.avl480btlibrary.Bt480Bluetooth;
import com.lorlanor.avl480btlibrary.Util;
import com.lorlanor.avl480btlibrary._Return;
import com.orhanobut.logger.Logger;
import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;
import com.qs.movementdetect.remote.RemoteConnectorBT;
import com.qs.movementdetect.remote.RemoteEvent;
import com.umeng.analytics.MobclickAgent;
import com.zalrafen.restfulapi.errors.ApiException;
import com.zalrafen.restfulapi.models.ApiResponse;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * 海滕-480BT
 */
public class ExhOpaqueDetectHaiTeng480BT extends IExhOpaqueDetect {
    public static final String BT_PREFIX = "";

    boolean startRead = false;
    String address;
    /**
     * Driver instance; null after notifyStopDetect, which check() and startDetect(true) read as
     * stopped.
     */
    Bt480Bluetooth bt480;
    /**
     * Subscription of bt480Process; check() dereferences it, so onSubscribe has to set it before
     * the emitter body runs.
     */
    Disposable bt480Dispose = null;

    Observer<ApiResponse<String>> bt480Result = new Observer<ApiResponse<String>>() {
        @Override
        public void onSubscribe(Disposable d) {
            bt480Dispose = d;
        }

        @Override
        public void onNext(ApiResponse<String> bleApiResponse) {
            mListener.onExhOperateChange(bleApiResponse.message(), 0);
        }

        @Override
        public void onError(Throwable e) {
            // ApiException text is shown and kept as last_error; InterruptedException, thrown by
            // check() after a stop, is silent; anything else goes to analytics and the log. Every
            // branch stops detection.
            if (e instanceof ApiException) {
                mListener.onExhOperateChange(e.getMessage(), 0);
                last_error = e;
            } else if (e instanceof InterruptedException) {
            } else {
                MobclickAgent.reportError(mContext, e);
                Logger.e(e, "ExhOpaqueDetectHaiTeng480BT error");
            }
            stopDetect();
        }

        @Override
        public void onComplete() {
            // Drops the finished subscription, then enters the step flow with the connected
            // driver.
            if (bt480Dispose != null) {
                bt480Dispose.dispose();
                bt480Dispose = null;
            }
            startDetect(true);
        }
    };

    protected final Consumer<RemoteEvent<byte[]>> remote_event = new Consumer<RemoteEvent<byte[]>>() {
        @Override
        public void accept(RemoteEvent<byte[]> remoteEvent) throws Exception {
            Logger.w("AVL Speed:" + remoteEvent.message);
            // On connect and on every received packet an empty frame is written back to the speed
            // connector.
            switch (remoteEvent.code) {
                case RemoteEvent.CONNECTED: {
                    bt_speed.write(new byte[]{});
                }
                break;
                case RemoteEvent.RECEIVED: {
                    bt_speed.write(new byte[]{});
                }
                break;
            }
        }
    };

    RemoteConnectorBT bt_speed = new RemoteConnectorBT(BT_PREFIX);

    /**
     * Blocking sleeps and driver calls run on an io thread, while bt480Result callbacks arrive on
     * the main thread.
     */
    Observable<ApiResponse<String>> bt480Process = Observable.create(new ObservableOnSubscribe<ApiResponse<String>>() {
        @Override
        public void subscribe(ObservableEmitter<ApiResponse<String>> bleApiResponseObservableEmitter) throws Exception {
            // No bound address ends the chain with ApiException −401 via onError.
            if (TextUtils.isEmpty(address)) {
                throw new ApiException(-401, "请先完成设备绑定");
            }
            long timeOutMill = System.currentTimeMillis();
            check();
            bleApiResponseObservableEmitter.onNext(new ApiResponse<String>(10, "正在连接设备..."));
            int ret = 0;
            // Retries every 100 ms until ConnectBT returns 0 or 10 s pass; check() between tries
            // aborts if the run was stopped.
            do {
                ret = bt480.ConnectBT(address);
                if (ret == 0) {
                    break;
                }
                if (System.currentTimeMillis() - timeOutMill >= 10 * 1000) {
                    break;
                }
                Thread.sleep(100);
                check();
            } while (true);
            if (ret != 0) {
                throw new ApiException(-1, "");
            }
            check();
            bleApiResponseObservableEmitter.onNext(new ApiResponse<String>(20, ""));
            try {
                bt480.initEquip();
            } catch (NullPointerException e) {
                throw new ApiException(-1, "");
            }
            timeOutMill = System.currentTimeMillis();
            // Leaves only once 2 s have passed and returnStatus equals enumEndHeal, or when
            // check() throws; meanwhile it reports Util.CurrTemp every 100 ms.
            do {
                if (System.currentTimeMillis() - timeOutMill >= 2 * 1000) {
                    _Return status = Bt480Bluetooth.returnStatus;
                    if (status == _Return.enumEndHeal) {
                        if (status != _Return.enumEndHeal) {
                            throw new ApiException(-1, "预热超时未完成");
                        }
                        break;
                    }
                }
                bleApiResponseObservableEmitter.onNext(new ApiResponse<String>(20, "等待气室温度达到70°C以上...\n当前：" + Util.CurrTemp));
                Thread.sleep(100);
                check();
            } while (true);
            check();
            bleApiResponseObservableEmitter.onNext(new ApiResponse<String>(30, "正在进行白度检查..."));
            bt480.whiteCheck();
            timeOutMill = System.currentTimeMillis();
            // Same polling as warm-up, waiting for enumEndWhiteCheck.
            do {
                if (System.currentTimeMillis() - timeOutMill >= 2 * 1000) {
                    _Return status = Bt480Bluetooth.returnStatus;
                    if (status == _Return.enumEndWhiteCheck) {
                        if (status != _Return.enumEndWhiteCheck) {
                            throw new ApiException(-1, "白度检查超时未完成");
                        }
                        break;
                    }
                }
                Thread.sleep(100);
                check();
            } while (true);
            check();
            // Measuring starts before onComplete, so bt480Result.onComplete finds the device ready
            // for the step flow.
            bt480.startMes();
            bleApiResponseObservableEmitter.onComplete();
        }

        private void check() throws InterruptedException {
            // Fires on stop: either the driver was nulled or the subscription disposed.
            if (bt480 == null || bt480Dispose.isDisposed()) {
                throw new InterruptedException();
            }
        }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

    public ExhOpaqueDetectHaiTeng480BT(Context context, String addr) {
        super(context);
        this.address = addr;
        bt480 = new Bt480Bluetooth(context);
        // Speed connector events are handled by remote_event for the lifetime of this object.
        bt_speed.observe(remote_event);
    }

    @Override
    public void startDetect() {
        // Only a full start clears last_error; the internal startDetect(true) leaves it untouched.
        last_error = null;
        startDetect(false);
    }

    public void startDetect(boolean skipConnect) {
        if (skipConnect) {
            // A stop between chain completion and this call leaves bt480 null, so the step flow is
            // not started.
            if (bt480 == null) {
                return;
            }
            super.startDetect();
        } else {
            // A fresh driver per full start, since notifyStopDetect discards the old one.
            bt480 = new Bt480Bluetooth(mContext);
            bt480Process.subscribe(bt480Result);
        }
    }

    @Override
    protected void notifyStopDetect() {
        // Disposing first makes the background loops' check() abort; each driver call is guarded
        // on its own so one failure does not skip the rest.
        if (bt480Dispose != null) {
            bt480Dispose.dispose();
            bt480Dispose = null;
        }
        bt_speed.close();
        if (bt480 != null) {
            try {
                bt480.stopTrans();
            } catch (Exception e) {
            }
            try {
                bt480.stopMes();
            } catch (Exception e) {
            }
            try {
                bt480.exit();
            } catch (Exception e) {
            }
        }
        bt480 = null;
        super.notifyStopDetect();
    }

    @Override
    public boolean preConnect() {
        return false;
    }

    @Override
    protected int getDataBufferLen() {
        switch (current_step) {
            case STEP_READ_MAX:
                return 8;
            default:
                return 10;
        }
    }

    @Override
    protected boolean responseStatusBusy(byte[] datas) {
        // No bytes are ever sent, so replies are never reported busy.
        return false;
    }

    @Override
    protected void sendCommand(byte[] cmds) {
    }

    @Override
    protected boolean skipStep(int checkStep) {
        // This device has no calibration step.
        return checkStep == STEP_DEVICE_CALIBRATE;
    }

    @Override
    protected byte[] commandCalibrate() {
        return null;
    }

    @Override
    protected byte[] commandClearMax() {
        Logger.w("commandClearMax");
        if (bt480 == null) {
            return null;
        }
        // Clears the driver's maximum, then advances processing directly because no reply will
        // arrive.
        bt480.clearKMax();
        processDatas(null);
        return null;
    }

    @Override
    protected byte[] commandReadMax() {
        return commandReadData();
    }

    @Override
    protected byte[] commandReadData() {
        // No command is sent; processing runs synchronously with null data and the method returns
        // null.
        processDatas(null);
        return null;
    }

    @Override
    protected int checkCommandType(byte[] datas) {
        // The command type comes from current_step alone; the data argument is ignored.
        switch (current_step) {
            case STEP_DEVICE_READY:
            case STEP_DETECT_READY:
                return COMMAND_TYPE_CLEARMAX;
            case STEP_READ_MAX: {
                return COMMAND_TYPE_READMAX;
            }
            default:
                return COMMAND_TYPE_READ_DATA;
        }
    }

    @Override
    public void processDatas(byte[] datas) {
        // When processResponse returns true nothing more happens; otherwise a completed step posts
        // MESSAGE_NEXT_STEP and an unfinished one repeats stepAction.
        if (processResponse(checkCommandType(datas), datas)) return;
        if (current_step == STEP_DEVICE_READY) {
            step_operate_info = "";
        }
        if (step_completed) {
            delayTaskHandler.sendEmptyMessage(MESSAGE_NEXT_STEP);
        } else {
            stepAction();
        }
    }

    @Override
    protected void processReadData(byte[] datas) {
        bufferEnd = true;
        // Values come from the driver's Util fields, so the null argument is never read; the
        // listener gets the upcoming count and t_absorption in both value slots.
        readDetectDatas(null);
        mListener.onExhDataChange(detectCount + 1, t_absorption, t_absorption, t_temp, t_speed);
        switch (current_step) {
            case STEP_DETECT_ACCELERATE: {
                processDetectAccelerate();
                break;
            }
            case STEP_DETECT_SLOW: {
                processDetectSlow();
                break;
            }
            case STEP_READ_MAX: {
                // Progress text is set only while more rounds remain before DETECT_TIMES.
                if (detectCount < DETECT_TIMES) {
                    step_operate_info = "" + (detectCount + 1) + " 次检测完成，准备下一次检测";
                }
                updateResultData();
                step_completed = true;
            }
        }
    }

    @Override
    protected void readDetectDatas(byte[] datas) {
        t_data_valid = true;
        // Always marked valid; speed is fixed at 0.
        t_absorption = Util.K;
        t_opacity = Util.N;
        t_temp = Util.enviroTemp;
        t_speed = 0;
    }

    @Override
    protected void updateResultData() {
        rotateSpeed = t_speed;
        temprature = t_temp;
        // Running mean over Util.KMax, e.g. absorption 1.2, count 2, KMax 1.5 → (2.4+1.5)/3 = 1.3;
        // the listener then receives the incremented count.
        absorption = (absorption * (detectCount++) + Util.KMax) / detectCount;
        mListener.onExhDataResult(detectCount, Util.KMax, 0);
    }
}
