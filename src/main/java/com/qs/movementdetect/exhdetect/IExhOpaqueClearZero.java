/*
 * Runs a zero-calibration session with a device through a command and reply protocol, leaving the
 * bytes of each command and the parsing of replies to subclasses. startCalibrate resets state and
 * sends the start command; every command goes out through the listener and arms a 10 s reply
 * timeout on a shared Handler, which also drives the 400 ms read cycle. Replies arrive through
 * processDatas and are matched to the last command sent by byte 3. A start reply begins repeated
 * data reads whose frames are assembled, parsed by the subclass and reported; after about 25 s the
 * ratio is read, its result shown and the stop command sent. A busy reply, or a fourth timeout in
 * a row, ends the session through stopCalibrate.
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

public abstract class IExhOpaqueClearZero {
    protected static final String TAG = IExhOpaqueClearZero.class.getSimpleName();
    /**
     * Handler message codes; MESSAGE_WAIT_RESPONSE is a code, not a delay, while
     * READ_DATA_INTERVAL and TIMEOUT_WAIT_RESPONSE are delays in ms.
     */
    protected static final int MESSAGE_START = 200;
    protected static final int MESSAGE_READ_DELAY = 400;
    protected static final int MESSAGE_STOP = 500;
    protected static final int MESSAGE_WAIT_RESPONSE = 25000;
    protected static final int READ_DATA_INTERVAL = 400;
    protected static final int TIMEOUT_WAIT_RESPONSE = 10000;

    /**
     * Internal labels returned by checkCommandType and switched on in processResponse; they are
     * not sent to the device.
     */
    protected static final int COMMAND_TYPE_UNDIFINED = 0;
    protected static final int COMMAND_TYPE_START = 10;
    protected static final int COMMAND_TYPE_CALIBRATE = 101;
    protected static final int COMMAND_TYPE_WRITERATIO = 0x64;
    protected static final int COMMAND_TYPE_READRATIO = 0x32;
    protected static final int COMMAND_TYPE_READ_DATA = 103;
    protected static final int COMMAND_TYPE_STOP = 104;

    protected static final int STEP_DEVICE_UNDEFINE = 0;
    protected static final int STEP_DEVICE_CALIBRATE = 10;
    protected static final int STEP_DEVICE_STOP = 100;

    /**
     * Elapsed read time in ms, starting at 1 and growing by 400 per scheduled read; reset puts it
     * back to 1.
     */
    private int cnt = 1;
    public float standardabsoption;
    protected int readcnt;

    protected float t_ratio, t_absorption_sum;
    protected float t_absorption;
    protected float absorption;
    protected float ratio;
    /**
     * Outcome code that processReadratio turns into text: 0 to 3 each have their own message and
     * any other value gets the failure text; reset sets it back to 0.
     */
    protected int result = 0;

    /**
     * Byte 3 of this command is what replies are compared against in responseAckOK and
     * checkCommandType.
     */
    protected byte[] lastestSendCommand;
    protected OnExhOpaqueCleaZeroListener mListener;
    protected Context mContext;

    protected int current_step = STEP_DEVICE_UNDEFINE;

    protected String step_operate_info = "";

    /**
     * processResultData passes values to the listener only while this is true; a frame that fails
     * the ack check sets it false.
     */
    protected boolean t_data_valid = false;

    /**
     * Collects read-data chunks until getDataBufferLen bytes form one frame; doReadData creates or
     * empties it before each read.
     */
    protected ByteArrayOutputStream byteStreamReadBuffer;

    /**
     * Cleared only by stopCalibrate and set again by reset; while true, each processed frame
     * schedules the next read.
     */
    private boolean keepReading = true;

    /**
     * Timeouts in a row since the last reply; any reply longer than one byte sets it back to 0.
     */
    protected int retryTimes = 0;

    protected int step_duration = 0;

    public Throwable last_error;

    /**
     * Built with the Looper of the constructing thread, so the object must be created on a thread
     * with a Looper, and all timed reads, retries and stop notices run on that thread.
     */
    protected Handler delayTaskHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_START:
                    delayTaskHandler.removeMessages(MESSAGE_START);
                    startCalibrate();
                    break;
                case MESSAGE_READ_DELAY:
                    delayTaskHandler.removeMessages(MESSAGE_READ_DELAY);

                    // elapsed read time in ms; read the ratio once 25 s have passed
                    cnt = cnt + READ_DATA_INTERVAL;
                    // cnt goes 401, 801 and so on; after 62 ticks it is 24801 and another data
                    // read is sent, after 63 it is 25201 and the ratio read takes its place.
                    if (cnt > 25000) {
                        sendCommand(commandreadratio());
                    } else {
                        // Countdown in whole seconds, rounded up: at cnt 401 it is ceil(24.599) =
                        // 25.
                        mListener.onCalOperateChange(step_operate_info,
                                (int) Math.ceil((25000 - cnt) / 1000f));
                        doReadData();
                    }
                    break;
                case MESSAGE_STOP:
                    delayTaskHandler.removeMessages(MESSAGE_STOP);
                    mListener.onStopCalbrate();
                    break;

                case MESSAGE_WAIT_RESPONSE:
                    // retryTimes 0, 1 and 2 each allow one more retry, so the fourth timeout in a
                    // row stops the session.
                    if (retryTimes > 2) {
                        stopCalibrate();
                    } else {
                        retryTimes++;
                        // A retry schedules the next read through stepAction; outside the calibrate
                        // step it shows the prompt and sends lastestSendCommand again.
                        stepAction();
                    }
                    break;
            }

            return true;
        }
    });


    /**
     * Every command, retries included, passes through here: it becomes the reference for reply
     * matching and replaces any pending timeout with a fresh 10 s one.
     */
    protected void sendCommand(byte[] command) {
        delayTaskHandler.removeMessages(MESSAGE_WAIT_RESPONSE);
        lastestSendCommand = command;
        if (mListener != null){
            mListener.onCalSendCommand(command);
        }
        delayTaskHandler.sendEmptyMessageDelayed(MESSAGE_WAIT_RESPONSE, TIMEOUT_WAIT_RESPONSE);
    }

    /**
     * checkCommandType tells replies apart by byte 3 of these arrays only, so commands sharing
     * that byte resolve to the first match in its order.
     */
    protected abstract byte[] commandreadratio();

    protected abstract byte[] commandstop();

    protected abstract byte[] commandReadData();

    protected abstract byte[] commandstart();

    /**
     * Parses a complete, acknowledged data frame; processResultData then reports t_absorption,
     * absorption, t_ratio and ratio if t_data_valid is true.
     */
    protected abstract void readDetectDatas(byte[] datas) ;

    /**
     * Runs before processReadratio maps result to text, so whatever result holds afterwards
     * decides the message.
     */
    protected abstract void readRatioDatas(byte[] datas);

    protected void stepAction() {

        // Until the start command is answered, the setup prompt is shown, the unanswered command is
        // sent again and no read is scheduled.
        if(current_step != STEP_DEVICE_CALIBRATE) {
            mListener.onCalOperateChange( "准备调零\n请将取样探头放于清洁处", 0);
            sendCommand(lastestSendCommand);
            return ;
        }
        delayTaskHandler.sendEmptyMessageDelayed(MESSAGE_READ_DELAY, READ_DATA_INTERVAL);
    }

    protected boolean skipStep(int step) {
        return false;
    }

    /**
     * Returns this for chaining; set the listener before startCalibrate, since most callbacks use
     * mListener without a null check.
     */
    public IExhOpaqueClearZero onExhIdleCalibrateListener(OnExhOpaqueCleaZeroListener listener) {
        mListener = listener;

        return this;
    }

    public int getStep() {
        return current_step;
    }

    protected IExhOpaqueClearZero(Context context) {
        mContext = context;
    }

    /**
     * reset drops every pending Handler message, so reads and timeouts from an earlier session
     * cannot fire after the new start command.
     */
    public void startCalibrate() { // do prepare befor start calibrate

        last_error = null;

        reset();

        sendCommand(commandstart());
    }

    public void stopCalibrate() {
        // Drops every pending read, timeout and stop message first; no reply to the stop command is
        // awaited, and the listener hears of the stop 1 s later.
        delayTaskHandler.removeCallbacksAndMessages(null);
        sendCommand(commandstop());
        delayTaskHandler.removeMessages(MESSAGE_WAIT_RESPONSE);
        keepReading = false;
        delayTaskHandler.sendEmptyMessageDelayed(MESSAGE_STOP, 1000);
    }

    public void processDatas(byte[] datas) {
        // Empty or one-byte input is ignored entirely and leaves the pending timeout in place.
        if (datas.length <= 1) {
            return;
        }

        retryTimes = 0;
        delayTaskHandler.removeMessages(MESSAGE_WAIT_RESPONSE);
        // Replies before any command was sent are dropped, as checkCommandType and responseAckOK
        // index into lastestSendCommand.
        if (lastestSendCommand == null) return;
        if (responseStatusBusy(datas)) {
            Utils.showToast("设备繁忙，无法完成指令");
            stopCalibrate();
            return;
        }

        processResponse(checkCommandType(datas), datas);
    }

    /**
     * Returns false in every case; a command type of 0 leads to no action.
     */
    protected boolean processResponse(int commandType, byte[] datas) {
        switch (commandType) {
            case COMMAND_TYPE_START:
                processStart(datas);
                break;
            case COMMAND_TYPE_READ_DATA:
                processReadData(datas);
                step_operate_info = "设备调零中";
                mListener.onCalOperateChange(step_operate_info, 0);
                break;
            case COMMAND_TYPE_READRATIO:
                processReadratio(datas);
                break;
            case COMMAND_TYPE_STOP:
                processStop(datas);
                break;
        }

        return false;
    }

    protected void processStop(byte[] datas) {
    }

    protected void processReadratio(byte[] datas) {
        readRatioDatas(datas);
        String result_info = "";
        switch (result) {
            case 0:
                result_info = "调零未开始";
                break;
            case 1:
                result_info = "调零中";
                break;
            case 2:
                result_info = "调零完成";
                break;
            case 3:
                result_info = "调零完成(失败)";
                break;
            default:
                result_info = "调零失败";
                break;
        }
        mListener.onCalOperateChange(result_info, 0);
        // After the result is shown the stop command is sent; its reply reaches processStop, which
        // does nothing here.
        sendCommand(commandstop());
    }

    protected void processStart(byte[] datas) {
        // Entering the calibrate step makes stepAction schedule reads instead of resending the
        // start command.
        current_step = STEP_DEVICE_CALIBRATE;
        stepAction();
    }

    protected void processReadData(byte[] datas) {
        // Only doReadData creates the buffer, so data arriving before the first read is ignored.
        if(byteStreamReadBuffer == null){
            return ;
        }

        // A frame must begin with a chunk whose byte 3 echoes the read command; stray leading
        // chunks are dropped.
        if(byteStreamReadBuffer.size() < 1 && !responseAckOK(datas)){
            return ;
        }

        byte[] alldatas = null;

        try {
            int size = getDataBufferLen();
            // With a 20-byte frame, 15 bytes buffered and a 10-byte chunk, off is 5: the first 5
            // bytes finish the frame and the last 5 start the next one only if they too pass the
            // ack check.
            if (byteStreamReadBuffer.size() + datas.length >= size) {
                int off = size - byteStreamReadBuffer.size();
                byteStreamReadBuffer.write(datas, 0, off);
                alldatas = byteStreamReadBuffer.toByteArray();
                byteStreamReadBuffer.reset();
                if (datas.length > off) {
                    byte[] remain = Arrays.copyOfRange(datas, off, datas.length);
                    if (responseAckOK(remain)) {
                        byteStreamReadBuffer.write(datas, off, datas.length - off);
                    }
                }
            } else {
                byteStreamReadBuffer.write(datas);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The frame is not complete yet: its rest is awaited like a reply.
        if (alldatas == null) {
            delayTaskHandler.sendEmptyMessageDelayed(MESSAGE_WAIT_RESPONSE, TIMEOUT_WAIT_RESPONSE);
            return;
        }

        printBytes(TAG, alldatas);

        if (!responseAckOK(alldatas)) {
            t_data_valid = false;
        } else {
            readDetectDatas(alldatas);
        }

        // Reports valid values, then schedules the next read while keepReading is set.
        processResultData();
    }

    protected void processResultData() {
        if (t_data_valid) {
            mListener.onCalDataChange(t_absorption, absorption, t_ratio, ratio);
        }

        if (keepReading) {
            stepAction();
        }
    }

    /**
     * Each read starts a fresh frame, discarding any partial bytes left from the previous reply.
     */
    protected void doReadData() {
        if (byteStreamReadBuffer != null) {
            byteStreamReadBuffer.reset();
        } else {
            byteStreamReadBuffer = new ByteArrayOutputStream();
        }

        sendCommand(commandReadData());
    }

    protected abstract int getDataBufferLen();

    protected int checkCommandType(byte[] datas) {
        if (lastestSendCommand[3] == commandreadratio()[3]) {
            return COMMAND_TYPE_READRATIO;
        } else if (lastestSendCommand[3] == commandReadData()[3]) {
            return COMMAND_TYPE_READ_DATA;

        } else if (lastestSendCommand[3] == commandstop()[3]) {
            return COMMAND_TYPE_STOP;

        }  else if (lastestSendCommand[3] == commandstart()[3]) {
            return COMMAND_TYPE_START;
        }

        return COMMAND_TYPE_UNDIFINED;
    }

    /**
     * lastestSendCommand, retryTimes and the read buffer are left as they are.
     */
    protected void reset() {
        current_step = STEP_DEVICE_UNDEFINE;
        delayTaskHandler.removeCallbacksAndMessages(null);
        absorption = 0;
        t_absorption = 0.0f;
        t_ratio = 0f;
        ratio = 0f;
        keepReading = true;
        t_absorption_sum = 0f;
        readcnt = 0;
        cnt = 1;
    	result=0;

    }

    public boolean preConnect(){
        return true;
    }

    protected boolean responseStatusBusy(byte[] datas) {
        // A busy reply is exactly 3 bytes with byte 2 equal to 0x05.
        if (datas.length == 3 && datas[2] == 0x05){
            return true;
        }
        return false;
    }

    protected boolean responseAckOK(byte[] datas) {
        // Needs at least 4 bytes, and byte 3 must echo the last command sent.
        if (datas.length > 3 && (datas[3] == lastestSendCommand[3])){
            return true;
        }
        return false;
    }

    protected String printBytes(String tag, byte[] bytes) {
        Log.d(tag, "null data");
        return "";
    }

    /**
     * Receives progress text with a countdown in seconds (0 when none), measured values, each
     * outgoing command and the end of a stop.
     */
    public interface OnExhOpaqueCleaZeroListener {

        void onCalOperateChange(String info, int countdown);

        void onCalDataChange(float t_absorption, float absorption, float t_ratio, float ratio);

        /**
         * This is the only way commands leave the class, so the listener is what transmits these
         * bytes to the device.
         */
        void onCalSendCommand(byte[] commands);

        void onStopCalbrate();
    }
}
