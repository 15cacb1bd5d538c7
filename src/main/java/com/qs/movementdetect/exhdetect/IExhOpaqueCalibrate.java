/*
 * Runs a calibration exchange with a device, while subclasses supply the command bytes, packet
 * length and reply parsing. startCalibrate resets state and sends read-ratio. Its reply is parsed
 * and the start command follows, and the start reply enters the calibrate step, which schedules a
 * data read every 400 ms and reports each complete packet to the listener. doAmended ends the
 * reads and sends write-ratio, while stopCalibrate sends stop and reports back one second later.
 * Outgoing bytes leave through sendCommand and replies enter through processDatas; both share
 * lastestSendCommand, current_step, keepReading and delayTaskHandler, whose 10 s response timeout
 * is re-armed on each send.
 */
package com.qs.movementdetect.exhdetect;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.qs.baseframe.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public abstract class IExhOpaqueCalibrate {


    /*
     * 定义命令的区分标识
     * */
    protected static final int COMMAND_TYPE_UNDIFINED = 0;

    protected static final int COMMAND_TYPE_READRATIO = COMMAND_TYPE_UNDIFINED + 50;
    protected static final int COMMAND_TYPE_WRITERATIO = COMMAND_TYPE_UNDIFINED + 100;
    protected static final int COMMAND_TYPE_CALIBRATE = COMMAND_TYPE_UNDIFINED + 101;
    protected static final int COMMAND_TYPE_READ_DATA = COMMAND_TYPE_UNDIFINED + 103;
    protected static final int COMMAND_TYPE_STOP = COMMAND_TYPE_UNDIFINED + 104;
    protected static final int COMMAND_TYPE_START = COMMAND_TYPE_UNDIFINED + 10;

    protected static final String TAG = IExhOpaqueCalibrate.class.getSimpleName();

    protected static final int STEP_DEVICE_UNDEFINE = 0;
    protected static final int STEP_DEVICE_CALIBRATE = 10;
    protected static final int STEP_DEVICE_STOP = 100;

    protected static final int MESSAGE_WAIT_RESPONSE = 310;
    protected static final int MESSAGE_START = 200;
    protected static final int MESSAGE_READ_DELAY = 400;
    protected static final int MESSAGE_STOP = 500;

    /**
     * Delays in milliseconds: reads are spaced 400 ms apart, and each command waits up to 10 s for
     * a reply before a retry.
     */
    protected static final int READ_DATA_INTERVAL = 400;
    protected static final int TIMEOUT_WAIT_RESPONSE = 10000;

    protected int current_step = STEP_DEVICE_UNDEFINE;
    protected String step_operate_info = "";

    protected boolean t_data_valid = false;

    /**
     * While true, each processed data packet leads to the next read; reset sets it, and doAmended
     * and stopCalibrate clear it.
     */
    private boolean keepReading = true;

    /**
     * Counts timeouts since the last reply. processDatas zeroes it on any reply longer than one
     * byte, and the fourth timeout in a row stops calibration after three retries.
     */
    protected int retryTimes = 0;

    protected float absorption;
    protected float ratio;

    protected float t_absorption;
    protected float t_absorption_sum;
    protected float t_ratio;
    protected int readcnt;

    /**
     * Replies are matched by index 3 of this array, so every command a subclass builds needs at
     * least four bytes.
     */
    protected byte[] lastestSendCommand;
    protected Context mContext;

    protected OnExhOpaqueCalibrateListener mListener;

    /**
     * Collects read-data fragments until getDataBufferLen bytes form one packet; it is created on
     * first use by doReadData or processReadratio.
     */
    protected ByteArrayOutputStream byteStreamReadBuffer;

    public float standardabsoption;

    /**
     * Only the context is stored. The listener must be set through onExhIdleCalibrateListener
     * before startCalibrate, since the reply handlers call it without a null check.
     */
    protected IExhOpaqueCalibrate(Context context) {
        mContext = context;
    }

    /**
     * STEP_DEVICE_STOP and the initial step fall through to the prompt and send the unanswered
     * command again. Only the calibrate step schedules the next read, 400 ms later.
     */
    protected void stepAction() {
        switch (current_step) {
            default:
                mListener.onCalOperateChange("准备校准\n请将取样探头放于清洁处");
                sendCommand(lastestSendCommand);
                break;
            case STEP_DEVICE_CALIBRATE:
                delayTaskHandler.sendEmptyMessageDelayed(MESSAGE_READ_DELAY, READ_DATA_INTERVAL);
                break;
        }
    }

    public Throwable last_error;

    public Throwable lastError() {
        return last_error;
    }


    public IExhOpaqueCalibrate onExhIdleCalibrateListener(
            OnExhOpaqueCalibrateListener listener) {
        mListener = listener;
        return this;
    }

    public int getStep() {
        return current_step;
    }

    /*
     * 开始校准：先读取设备倍率值
     * */
    public void startCalibrate() {
        // reset also clears every pending handler message, so a restart cannot pick up a timeout
        // or read from an earlier run.
        last_error = null;
        reset();
        sendCommand(commandreadratio());
    }

    /**
     * onStopCalbrate fires 1 s later whether or not the device answers the stop command, so no
     * reply to it is awaited.
     */
    public void stopCalibrate() {
        // Every pending read and retry is dropped first. The timeout that sendCommand arms for the
        // stop command is removed right after, so a missing reply to stop does not trigger a
        // retry.
        delayTaskHandler.removeCallbacksAndMessages(null);
        // step action
        sendCommand(commandstop());
        delayTaskHandler.removeMessages(MESSAGE_WAIT_RESPONSE);
        keepReading = false;
        delayTaskHandler.sendEmptyMessageDelayed(MESSAGE_STOP, 1000);
    }

    /*
     *校准保存
     * */
    public void doAmended() {
        // keepReading is cleared first so that a read reply still in flight cannot restart the loop.
        keepReading = false;
        // stop readdata loop
        delayTaskHandler.removeCallbacksAndMessages(null);
        // A retry now sends the ratio again instead of reading.
        current_step = STEP_DEVICE_STOP;
        // step action
        sendCommand(commandwriteratio());
    }


    /**
     * Entry point for reply bytes from the device. Replies of zero or one byte are ignored without
     * resetting the retries. A three-byte reply whose third byte is 5 means the device is busy,
     * which shows a toast and stops calibration.
     */
    public void processDatas(byte[] resstream) {
        if (resstream.length <= 1)
            return;
        // 重试次数清零
        retryTimes = 0;
        delayTaskHandler.removeMessages(MESSAGE_WAIT_RESPONSE);
        if (lastestSendCommand == null)
            return;
        // busy ?
        if (responseStatusBusy(resstream)) {
            Utils.showToast("设备繁忙，无法完成指令");
            stopCalibrate();
            return;
        }
        // check command type
        if (processResponse(checkCommandType(resstream), resstream))
            return;
    }


    /**
     * Dispatches a reply by the command last sent. The start reply updates no prompt, an undefined
     * type is ignored, and the method returns false in every case.
     */
    protected boolean processResponse(int cmdtype, byte[] resstream) {
        switch (cmdtype) {
            case COMMAND_TYPE_READRATIO:
                step_operate_info = "读取设备倍率值";
                processReadratio(resstream);
                mListener.onCalOperateChange(step_operate_info);
                break;
            case COMMAND_TYPE_WRITERATIO:
                step_operate_info = "修正设备倍率值";
                processWriteratio(resstream);
                mListener.onCalOperateChange(step_operate_info);
                break;
            case COMMAND_TYPE_START:
                processStart(resstream);
                break;
            case COMMAND_TYPE_READ_DATA:
                processReadData(resstream);
                step_operate_info = "验证数据中";
                mListener.onCalOperateChange(step_operate_info);
                break;
            case COMMAND_TYPE_STOP:
                processStop(resstream);
                step_operate_info = "停止设备";
                mListener.onCalOperateChange(step_operate_info);
                break;
        }

        return false;
    }

    protected boolean skipStep(int step) {
        return false;
    }

    protected void doReadData() {
        if (byteStreamReadBuffer != null) {
            byteStreamReadBuffer.reset();
        } else
            byteStreamReadBuffer = new ByteArrayOutputStream();
        sendCommand(commandReadData());
    }

    /**
     * Returns to the initial step, drops pending messages and zeroes the values reported to the
     * listener; t_absorption_sum and readcnt are touched only here in this class.
     */
    protected void reset() {
        current_step = STEP_DEVICE_UNDEFINE;
        delayTaskHandler.removeCallbacksAndMessages(null);
        absorption = 0;
        t_absorption = 0;
        t_ratio = 0;
        ratio = 0;
        keepReading = true;
        t_absorption_sum = 0.f;
        readcnt = 0;
    }

    public boolean preConnect() {
        return true;
    }

    protected String printBytes(String tag, byte[] data) {
        Log.d(tag, "null data");
        return "";
    }

    /**
     * The subclass parses the ratio reply into the fields, which are shown to the listener, and
     * then the start command is sent with an emptied read buffer.
     */
    protected void processReadratio(byte[] response) {
        readRatioDatas(response);
        mListener.onCalDataChange(t_absorption, absorption,
                t_ratio, ratio);

        if (byteStreamReadBuffer != null) {
            byteStreamReadBuffer.reset();
        } else
            byteStreamReadBuffer = new ByteArrayOutputStream();
        sendCommand(commandstart());

    }

    /**
     * Writing the ratio ends the sequence: the listener is told, and no further command is sent.
     */
    protected void processWriteratio(byte[] response) {
        mListener.onCalAmended();
    }

    protected void processStart(byte[] response) {
        current_step = STEP_DEVICE_CALIBRATE;
        stepAction();
    }

    /**
     * Assembles one data packet from reply fragments. An empty buffer accepts only a fragment that
     * echoes the command code at index 3, so stray bytes cannot start a packet. Example: packet
     * length 20 with 12 bytes buffered, and a 10-byte fragment arrives. copycnt is 8 and the
     * 20-byte packet is taken. The 2 leftover bytes are kept only if they alone pass
     * responseAckOK, which needs more than three bytes, so here they are dropped.
     */
    protected void processReadData(byte[] response) {
        if (byteStreamReadBuffer == null)
            return;
        if (byteStreamReadBuffer.size() < 1 && !responseAckOK(response))
            return;

        byte[] processBuffer = null;
        try {
            int datapackagelen = getDataBufferLen();
            if ((byteStreamReadBuffer.size() + response.length) >= datapackagelen) {
                int copycnt = datapackagelen
                        - byteStreamReadBuffer.size();
                byteStreamReadBuffer.write(response, 0, copycnt);
                processBuffer = byteStreamReadBuffer
                        .toByteArray();
                byteStreamReadBuffer.reset();
                if (response.length > copycnt
                        && responseAckOK(Arrays.copyOfRange(
                        response, copycnt,
                        response.length))) {
                    byteStreamReadBuffer.write(response, copycnt,
                            response.length - copycnt);
                }
            } else
                byteStreamReadBuffer.write(response);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 数据包未收完整时像等待响应一样等待其余部分
        if (processBuffer == null) {
            delayTaskHandler.sendEmptyMessageDelayed(MESSAGE_WAIT_RESPONSE, TIMEOUT_WAIT_RESPONSE);
            return;
        }
        printBytes(TAG, processBuffer);
        // 提取有效数据
        if (!responseAckOK(processBuffer)) {
            t_data_valid = false;
        } else
            readDetectDatas(processBuffer);
        processResultData();
    }

    protected void processStop(byte[] response){}

    protected void processResultData() {
        if (t_data_valid) {
            mListener.onCalDataChange(t_absorption, absorption,
                    t_ratio, ratio);
        }
        if (keepReading) {
            stepAction();
        }
    }

    /**
     * Nothing is transmitted here: the bytes go to the listener's onCalSendCommand, and the
     * command is recorded for reply matching. Any earlier timeout is replaced by a new 10 s one.
     */
    protected void sendCommand(byte[] command) {
        // 启动定时接收响应的监测
        delayTaskHandler.removeMessages(MESSAGE_WAIT_RESPONSE);
        lastestSendCommand = command;
        if (mListener != null)
            mListener.onCalSendCommand(command);
        delayTaskHandler.sendEmptyMessageDelayed(
                MESSAGE_WAIT_RESPONSE,
                TIMEOUT_WAIT_RESPONSE);
    }

    /*
     * 根据最近发送的指令判断响应类型
     */
    protected int checkCommandType(byte[] response) {

        if (lastestSendCommand[3] == commandreadratio()[3])
            return COMMAND_TYPE_READRATIO;
        if (lastestSendCommand[3] == commandReadData()[3])
            return COMMAND_TYPE_READ_DATA;
        if (lastestSendCommand[3] == commandstop()[3])
            return COMMAND_TYPE_STOP;
        if (lastestSendCommand[3] == commandstart()[3])
            return COMMAND_TYPE_START;
        if (lastestSendCommand[3] == commandwriteratio()[3])
            return COMMAND_TYPE_WRITERATIO;

        return COMMAND_TYPE_UNDIFINED;
    }

    protected boolean responseStatusBusy(byte[] response) {
        return response.length == 3
                && response[2] == 5;
    }

    // have ack ok ?
    protected boolean responseAckOK(byte[] response) {
        return response.length > 3
                && response[3] == lastestSendCommand[3];
    }

    /**
     * Subclasses supply each command as bytes whose index 3 identifies it, and that byte must
     * differ across the five commands for replies to be told apart.
     */
    protected abstract byte[] commandstart();

    protected abstract byte[] commandstop();

    protected abstract byte[] commandReadData();

    protected abstract byte[] commandreadratio();

    protected abstract byte[] commandwriteratio();

    /**
     * The parsers leave their results in the absorption and ratio fields, which the listener then
     * receives.
     */
    protected abstract void readRatioDatas(byte[] response);

    protected abstract void readDetectDatas(byte[] response);

    protected abstract int getDataBufferLen();


    public interface OnExhOpaqueCalibrateListener {
        /*
         * 校准数据变化回调
         * */
        void onCalDataChange(float t_absorption, float absorption, float t_ratio,
                             float ratio);

        /*
         *修改设备后回调
         * */
        void onCalAmended();

        void onStopCalbrate();

        void onCalSendCommand(byte[] command);

        // 操作提示
        void onCalOperateChange(String info);
    }


    /**
     * Created with the thread that constructs the calibrator, whose Looper runs every callback
     * here, so construction must happen on a thread with a Looper, such as the main thread.
     */
    protected Handler delayTaskHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_READ_DELAY:
                    delayTaskHandler
                            .removeMessages(MESSAGE_READ_DELAY);
                    doReadData();
                    break;
                case MESSAGE_WAIT_RESPONSE:
                    // In the calibrate step a retry schedules a read through stepAction. In other
                    // steps it posts the prompt and sends the unanswered command again.
                    if (retryTimes > 2)
                        stopCalibrate();
                    else {
                        retryTimes++;
                        stepAction();
                    }
                    break;
                case MESSAGE_START:
                    delayTaskHandler
                            .removeMessages(MESSAGE_START);
                    startCalibrate();
                    break;
                case MESSAGE_STOP:
                    delayTaskHandler.removeMessages(MESSAGE_STOP);
                    mListener.onStopCalbrate();
                    break;
            }
            return true;
        }
    });

}
