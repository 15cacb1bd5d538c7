/*
 * Runs a multi-step exhaust smoke measurement as a state machine driven by a Handler on the Looper
 * of the thread that builds the object. startDetect resets state and calls stepAction, which
 * either hands a device command to the listener or schedules a countdown. Each device reply enters
 * processDatas, which classifies it by the last command sent, updates readings and then either
 * advances with doNextStep or repeats stepAction. Subclasses supply the command bytes, the frame
 * length and the decoding of a full data frame. Prompts, live readings and the final averaged
 * result go out through OnExhOpaqueDetectListener.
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

public abstract class IExhOpaqueDetect {
    protected static final String TAG = IExhOpaqueDetect.class.getSimpleName();

    protected static final int COMMAND_TYPE_UNDIFINED = 0, COMMAND_TYPE_CALIBRATE = 100,
            COMMAND_TYPE_CLEARMAX = 101, COMMAND_TYPE_READMAX = 102, COMMAND_TYPE_READ_DATA = 103;

    /**
     * Handler message codes. For MESSAGE_NEXT_STEP and MESSAGE_STEP_WAIT, arg1 holds a duration in
     * milliseconds and arg2 the time counted so far.
     */
    protected static final int MESSAGE_NEXT_STEP = 200, MESSAGE_STEP_WAIT = 300, MESSAGE_WAIT_RESPONSE = 310, MESSAGE_READ_DELAY = 400;
    /**
     * All values are milliseconds. TIMEOUT_WAIT_RESPONSE is how long sendCommand waits for any
     * reply before MESSAGE_WAIT_RESPONSE fires.
     */
    protected static final int TIMEOUT_WAIT_RESPONSE = 10000, DURATION_DEVICE_CALIBRATE = 3000, DURATION_READY_SLOW = 2000, DURATION_READY_ACCELERATE = 2000,
            DURATION_DETECT_ACCELERATE = 3000, DURATION_DETECT_SLOW = 10 * 1000;
    /**
     * Step codes. Their numeric order is not the run order, which doNextStep fixes: DETECT_TIMES
     * rounds of PRE_READY, PRE_ACC and PRE_SLOW, then CALIBRATE and DEVICE_READY, then rounds of
     * DETECT_READY, DETECT_ACCELERATE, DETECT_SLOW and READ_MAX, then STOP.
     */
    protected static final int STEP_DEVICE_UNDEFINE = 0x0, STEP_DEVICE_READY = 100,
            STEP_DEVICE_CALIBRATE = 70, STEP_DETECT_READY = 120, STEP_DETECT_ACCELERATE = 130, STEP_READ_MAX = 150, STEP_DETECT_SLOW = 140,
            STEP_DEVICE_STOP = 200, STEP_PRE_READY = 20, STEP_PRE_ACC = 25, STEP_PRE_SLOW = 30;
    /**
     * Delay in ms between the end of one read and the next readData command during the timed
     * detect steps.
     */
    protected static final int READ_DATA_INTERVAL = 120;
    public Throwable last_error;
    protected Context mContext;
    protected OnExhOpaqueDetectListener mListener;
    protected float opacity;
    protected float absorption;
    protected float temprature;
    protected int rotateSpeed;
    /**
     * Countdown in ms before each purge round and each detect round; duration_ready sets it from
     * seconds.
     */
    protected int DURATION_READY = 3 * 1000;
    /**
     * Sets both the number of purge rounds and the number of accepted readings needed before the
     * run stops.
     */
    protected int DETECT_TIMES = 3;
    protected int current_step = STEP_DEVICE_UNDEFINE;
    /**
     * Length in ms of the current step. It serves as the MESSAGE_NEXT_STEP countdown or as the
     * sampling window of a detect step.
     */
    protected int step_duration = 0;
    /**
     * step_completed tells processDatas whether to advance after a reply. step_started marks that
     * a detect step's timer is running.
     */
    protected boolean step_started = false, step_completed = false;
    /**
     * Count of readings accepted into the absorption average so far.
     */
    protected int detectCount;
    protected int readyCount;
    protected String step_operate_info = "";
    protected boolean check_speed = false;
    protected boolean isAutoMode = false;
    /**
     * Set only once all DETECT_TIMES readings are done; it is passed to onExhDetectComplete when
     * the run stops.
     */
    protected boolean detectComplete = false;
    /**
     * Collects partial data frames until getDataBufferLen bytes arrive. It is created or reset on
     * entering each detect or read step.
     */
    protected ByteArrayOutputStream byteStreamReadBuffer;
    /**
     * True when no read is outstanding, so stepAction may schedule the next read.
     */
    protected boolean bufferEnd = true;
    /**
     * Wall-clock start of the current detect step's window; 0 means the window has not opened yet.
     */
    protected long timeStart = 0;
    protected int standard_speed = 8000;
    protected int standard_speed_effect_area = 100;
    /**
     * The first byte of this command is used both to classify replies and to check
     * acknowledgements.
     */
    protected byte[] lastestSendCommand;
    protected int t_speed = -1;
    protected float t_absorption;
    protected float t_temp;
    protected float t_opacity;
    protected boolean t_data_valid = false;
    /**
     * Consecutive response timeouts; processDatas clears it.
     */
    protected int retryTimes = 0;
    protected Handler delayTaskHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_NEXT_STEP:
                    // Dropping queued ticks keeps only one countdown running at a time.
                    delayTaskHandler.removeMessages(MESSAGE_NEXT_STEP);
                    // While arg1 exceeds arg2, counts up in 100 ms ticks and reports the remaining
                    // whole seconds. For arg1 = 3000 the ticks report 3 at arg2 = 1, 2 at 1901, 1
                    // at 2901 and 0 at 3001; the tick after that falls to the else branch.
                    if (msg.arg1 > msg.arg2) {
                        // Starting at 1 rather than 100 makes the first report show the full
                        // duration, rounded up.
                        if (msg.arg2 == 0) {
                            msg.arg2 = 1;
                        } else {
                            msg.arg2 += 100;
                        }
                        mListener.onExhOperateChange(step_operate_info, (int) Math.ceil((msg.arg1 - msg.arg2) / 1000f));
                        // The Looper recycles the handled Message after dispatch, so a fresh one
                        // has to carry the updated counters.
                        Message m = delayTaskHandler.obtainMessage(msg.what, msg.arg1, msg.arg2);
                        delayTaskHandler.sendMessageDelayed(m, 100);
                    } else {
                        // In the first detect round only, the flow pauses here until the user
                        // presses Next, which calls onExhaustDetectNext. A reply-driven
                        // sendEmptyMessage carries arg1 = arg2 = 0, so it reaches this branch at
                        // once.
                        if (current_step == STEP_DEVICE_READY && detectCount == 0) {
                            step_operate_info = "请插入探头，开始检测";
                            mListener.onExhOperateChange(step_operate_info + "\n点击下一步按钮继续", 0);
                            mListener.onExhEnableNext(true);
                        } else {
                            doNextStep();
                            stepAction();
                        }
                    }
                    break;
                case MESSAGE_STEP_WAIT:
                    // Counts elapsed seconds upward in 500 ms ticks until arg1 is reached, then
                    // keeps showing a waiting prompt. It reschedules itself until the handler's
                    // messages are cleared.
                    if (msg.arg1 > msg.arg2) {
                        msg.arg2 += 500;
                        mListener.onExhOperateChange(step_operate_info + "\n设备处理中 ... ", (int) Math.ceil(msg.arg2 / 1000f));
                    } else {
                        mListener.onExhOperateChange(step_operate_info + "\n等待设备完成 ... ", 0);
                    }
                    Message m = delayTaskHandler.obtainMessage(msg.what, msg.arg1, msg.arg2);
                    delayTaskHandler.sendMessageDelayed(m, 500);
                    break;
                case MESSAGE_WAIT_RESPONSE:
                    // Each 10 s timeout repeats the current step's action; an unanswered read
                    // counts as finished, so polling goes on. The fourth timeout stops detection.
                    // retryTimes is reset by any non-empty response.
                    if (retryTimes > 2) {
                        stopDetect();
                        break;
                    }
                    retryTimes++;
                    bufferEnd = true;
                    stepAction();
                    break;
                case MESSAGE_READ_DELAY:
                    delayTaskHandler.removeMessages(MESSAGE_READ_DELAY);
                    doReadData();
                    break;
            }
            return true;
        }
    });

    protected IExhOpaqueDetect(Context context) {
        mContext = context;
    }

    public IExhOpaqueDetect standard_speed(int sd) {
        standard_speed = sd;
        return this;
    }

    public IExhOpaqueDetect standard_speed_effect_area(int a) {
        standard_speed_effect_area = a;
        return this;
    }

    public IExhOpaqueDetect check_speed(boolean enable) {
        check_speed = enable;
        return this;
    }

    public IExhOpaqueDetect autoMode(boolean enable) {
        isAutoMode = enable;
        return this;
    }

    /**
     * Takes seconds, so 5 gives 5000 ms.
     */
    public IExhOpaqueDetect duration_ready(int second) {
        DURATION_READY = second * 1000;
        return this;
    }

    public Throwable lastError() {
        return last_error;
    }

    public IExhOpaqueDetect onExhIdleDetectListener(OnExhOpaqueDetectListener l) {
        mListener = l;
        return this;
    }

    public int getStep() {
        return current_step;
    }

    /**
     * Clears step and data, then starts at STEP_DEVICE_UNDEFINE. Its stepAction advances at once
     * to the first purge countdown.
     */
    public void startDetect() {
        last_error = null;
        Utils.closeDialog();
        resetStep();
        resetData();
        stepAction();
    }

    /**
     * Through stepAction, this cancels every pending handler message and reports the result with
     * the current detectComplete flag.
     */
    public void stopDetect() {
        current_step = STEP_DEVICE_STOP;
        step_completed = false;
        stepAction();
    }

    /**
     * Returns to STEP_DEVICE_UNDEFINE with all counters cleared and pending messages cancelled,
     * without notifying the listener.
     */
    public void detectStoped() {
        resetStep();
        resetData();
    }

    public boolean preConnect() {
        return true;
    }

    /**
     * Entry point for every device reply. An empty array is ignored without touching the retry
     * count or the timeout.
     */
    public void processDatas(byte[] response) {
        if (response.length < 1) return;
        retryTimes = 0;
        delayTaskHandler.removeMessages(MESSAGE_WAIT_RESPONSE);
        // Replies that arrive before any command was sent are dropped.
        if (lastestSendCommand == null) return;
        // A first byte of 0x15 is reported to the listener through notifyStopDetect instead of
        // being processed.
        if (responseStatusBusy(response)) {
            Utils.showToast("设备繁忙，无法完成指令");
            notifyStopDetect();
            return;
        }
        // processResponse returns true when it has already scheduled the next move itself.
        // Otherwise a completed step advances, and an unfinished one repeats its action, such as
        // scheduling the next read.
        if (processResponse(checkCommandType(response), response)) return;
        if (step_completed) delayTaskHandler.sendEmptyMessage(MESSAGE_NEXT_STEP);
        else stepAction();
    }

    protected abstract byte[] commandClearMax();

    protected abstract byte[] commandCalibrate();

    protected abstract byte[] commandReadMax();

    protected abstract byte[] commandReadData();

    protected abstract void readDetectDatas(byte[] datas);

    protected abstract int getDataBufferLen();

    /**
     * Hook for doNextStep: returning true for the step just entered makes doNextStep set up the
     * following step as well.
     */
    protected boolean skipStep(int step) {
        return false;
    }

    /********************** -- public interface ************************************/

    public void onExhaustDetectResult(boolean completed) {
        if (mListener != null)
            mListener.onExhDetectComplete(completed, opacity, absorption);
    }

    /**
     * Advances one step and runs it. This is how the flow leaves the pauses that enable the Next
     * button.
     */
    public void onExhaustDetectNext() {
        doNextStep();
        stepAction();
    }

    /********************** -- protected methods ************************************/
    protected boolean processResponse(int commandType, byte[] response) {
        // Calibration replies, and the clear sent before a detect round, start their own countdown
        // and return true. Other replies return false, so processDatas decides whether to advance.
        switch (commandType) {
            case COMMAND_TYPE_CALIBRATE:
                processCalibrate(response);
                return true;
            case COMMAND_TYPE_CLEARMAX:
                if (current_step == STEP_DETECT_READY) {
                    // Waits DURATION_READY before sampling starts.
                    delayTaskHandler.sendMessage(delayTaskHandler.obtainMessage(MESSAGE_NEXT_STEP, step_duration, 0));
                    return true;
                }
                // In STEP_DEVICE_READY the clear itself completes the step.
                step_operate_info = "清除最大值完成...";
                step_completed = true;
                break;
            case COMMAND_TYPE_READ_DATA:
            case COMMAND_TYPE_READMAX:
                processReadData(response);
                break;
        }
        bufferEnd = true;
        return false;
    }

    /**
     * Performs the current step's action once. It is called again after each reply that leaves the
     * step unfinished.
     */
    protected void stepAction() {
        switch (current_step) {
            default:
                // Reached only for a step value that no case names; the user resumes progress with
                // Next.
                mListener.onExhOperateChange("准备校准\n请将取样探头放于清洁处", 0);
                mListener.onExhEnableNext(true);
                break;
            case STEP_DEVICE_STOP:
                // Passing null clears every message, including the response timeout and any
                // pending read.
                delayTaskHandler.removeCallbacksAndMessages(null);
                notifyStopDetect();
                break;
            case STEP_DEVICE_UNDEFINE:
                doNextStep();
                stepAction();
                break;
            case STEP_PRE_READY:
            case STEP_PRE_ACC:
            case STEP_PRE_SLOW:
                delayTaskHandler.sendMessage(delayTaskHandler.obtainMessage(MESSAGE_NEXT_STEP, step_duration, 0));
                break;
            case STEP_DEVICE_CALIBRATE:
                mListener.onExhOperateChange(step_operate_info, 0);
                sendCommand(commandCalibrate());
                break;
            case STEP_DEVICE_READY:
                sendCommand(commandClearMax());
                break;
            case STEP_DETECT_READY:
                sendCommand(commandClearMax());
                break;
            case STEP_READ_MAX:
                delayTaskHandler.removeMessages(MESSAGE_READ_DELAY);
                sendCommand(commandReadMax());
                break;
            case STEP_DETECT_SLOW:
            case STEP_DETECT_ACCELERATE:
                // Reads are paced: a new read is scheduled only when none is outstanding, 120 ms
                // after the last one ended.
                if (bufferEnd)
                    delayTaskHandler.sendEmptyMessageDelayed(MESSAGE_READ_DELAY, READ_DATA_INTERVAL);
                break;
        }
    }

    // Advances to the next step; a step that skipStep() accepts falls through to the one after it.
    protected void doNextStep() {
        // Clearing timeStart reopens the sampling window for the new step.
        timeStart = 0;
        bufferEnd = true;
        step_operate_info = null;
        switch (current_step) {
            // STEP_DEVICE_STOP and any unknown step go back to the start.
            default:
                current_step = STEP_DEVICE_UNDEFINE;
                step_started = true;
                step_completed = false;
                step_duration = 0;
                return;
            case STEP_DEVICE_UNDEFINE:
                current_step = STEP_PRE_READY;
                step_started = true;
                step_completed = false;
                step_duration = DURATION_READY;
                step_operate_info = "第 " + (readyCount + 1) + " 次吹净排气管" + "\n请准备";
                mListener.onExhOperateChange(step_operate_info, step_duration / 1000);
                if (!skipStep(current_step)) return;
            case STEP_PRE_READY:
                current_step = STEP_PRE_ACC;
                step_started = true;
                step_completed = false;
                step_duration = DURATION_READY_ACCELERATE;
                step_operate_info = "迅速将油门踩到底";
                mListener.onExhOperateChange(step_operate_info, DURATION_READY_ACCELERATE / 1000);
                if (!skipStep(current_step)) return;
            case STEP_PRE_ACC:
                current_step = STEP_PRE_SLOW;
                step_started = true;
                step_completed = false;
                step_duration = DURATION_READY_SLOW;
                step_operate_info = "放开油门保持怠速";
                mListener.onExhOperateChange(step_operate_info, DURATION_READY_SLOW / 1000);
                if (!skipStep(current_step)) return;
            case STEP_PRE_SLOW:
                // With the default of three rounds, readyCount 1 and 2 loop back through
                // STEP_DEVICE_UNDEFINE into a new STEP_PRE_READY, and the third round goes on to
                // calibration.
                readyCount++;
                if (readyCount < DETECT_TIMES) {
                    current_step = STEP_DEVICE_UNDEFINE;
                    doNextStep();
                    return;
                }
                current_step = STEP_DEVICE_CALIBRATE;
                detectCount = 0;
                step_started = true;
                step_completed = false;
                step_duration = DURATION_DEVICE_CALIBRATE;
                step_operate_info = "准备校准\n请将取样探头放于清洁处";
                // Unlike the other steps, the calibration prompt is shown only when this step is
                // not skipped.
                if (!skipStep(current_step)) {
                    mListener.onExhOperateChange(step_operate_info, 0);
                    return;
                }
            case STEP_DEVICE_CALIBRATE:
                current_step = STEP_DEVICE_READY;
                step_started = true;
                step_completed = false;
                step_duration = 0;
                step_operate_info = "正在清除最大值...";
                mListener.onExhOperateChange(step_operate_info, 0);
                if (!skipStep(current_step)) return;
            case STEP_DEVICE_READY:
                current_step = STEP_DETECT_READY;
                step_started = true;
                step_completed = false;
                step_duration = DURATION_READY;
                step_operate_info = "第 " + (detectCount + 1) + " 次检测\n请准备";
                mListener.onExhOperateChange(step_operate_info, 0);
                if (!skipStep(current_step)) return;
            case STEP_DETECT_READY:
                current_step = STEP_DETECT_ACCELERATE;
                // The timed phases start with their first valid sample.
                step_started = false;
                step_completed = false;
                step_duration = DURATION_DETECT_ACCELERATE;
                // Starting from an empty buffer drops any partial frame left from the previous
                // step.
                if (byteStreamReadBuffer != null) byteStreamReadBuffer.reset();
                else byteStreamReadBuffer = new ByteArrayOutputStream();
                step_operate_info = "请迅速将油门踩到底";
                mListener.onExhOperateChange(step_operate_info, 0);
                if (!skipStep(current_step)) return;
            case STEP_DETECT_ACCELERATE:
                current_step = STEP_DETECT_SLOW;
                step_started = false;
                step_completed = false;
                step_duration = DURATION_DETECT_SLOW;
                if (byteStreamReadBuffer != null) byteStreamReadBuffer.reset();
                else byteStreamReadBuffer = new ByteArrayOutputStream();
                step_operate_info = "请松开油门踏板";
                mListener.onExhOperateChange(step_operate_info, 0);
                // STEP_DETECT_SLOW is always entered, because skipStep is not consulted for it.
                return;
            case STEP_DETECT_SLOW:
                current_step = STEP_READ_MAX;
                step_started = true;
                step_completed = false;
                step_duration = 0;
                if (byteStreamReadBuffer != null) byteStreamReadBuffer.reset();
                else byteStreamReadBuffer = new ByteArrayOutputStream();
                step_operate_info = "正在读取数据";
                mListener.onExhOperateChange(step_operate_info, 0);
                if (!skipStep(current_step)) return;
            case STEP_READ_MAX:
                // With fewer than DETECT_TIMES accepted readings, another round starts at
                // STEP_DETECT_READY by way of the STEP_DEVICE_READY case. Later rounds therefore
                // bypass STEP_DEVICE_READY and its pause for Next.
                if (detectCount < DETECT_TIMES) {
                    current_step = STEP_DEVICE_READY;
                    doNextStep();
                    return;
                }
                // The caller's stepAction then handles STEP_DEVICE_STOP and reports the run as
                // completed.
                current_step = STEP_DEVICE_STOP;
                detectComplete = true;
                step_completed = false;
        }
    }

    protected void doReadData() {
        // A delayed read that fires after the step has moved on is dropped.
        if (current_step != STEP_DETECT_ACCELERATE && current_step != STEP_DETECT_SLOW)
            return;
        // Marks a read as outstanding until its reply comes back.
        bufferEnd = false;
        sendCommand(commandReadData());
    }

    protected void resetStep() {
        current_step = STEP_DEVICE_UNDEFINE;
        delayTaskHandler.removeCallbacksAndMessages(null);
        detectComplete = false;
        step_started = false;
        step_completed = false;
        step_duration = 0;
        bufferEnd = true;
    }

    protected void resetData() {
        rotateSpeed = 0;
        temprature = 0;
        opacity = 0;
        absorption = 0;
        detectCount = 0;
        readyCount = 0;
        t_speed = 0;
        t_absorption = 0;
        t_opacity = 0;
        t_temp = 0;
    }

    /**
     * Works like resetStep but keeps current_step, step_duration and detectComplete, so the same
     * step can run again from its beginning.
     */
    protected void resetCurrentStep() {
        delayTaskHandler.removeCallbacksAndMessages(null);
        step_started = false;
        step_completed = false;
        bufferEnd = true;
        timeStart = 0;
    }

    protected String printBytes(String tag, byte[] response) {
        Log.d(tag, "null data");
        return "";
    }

    /**
     * Any calibration reply starts the DURATION_DEVICE_CALIBRATE countdown; the reply's content is
     * not inspected.
     */
    protected void processCalibrate(byte[] datas) {
        delayTaskHandler.sendMessage(delayTaskHandler.obtainMessage(MESSAGE_NEXT_STEP, step_duration, 0));
    }

    /**
     * Joins reply chunks into frames of exactly getDataBufferLen bytes and hands each complete
     * frame to the step logic.
     */
    protected void processReadData(byte[] datas) {
        bufferEnd = true;
        if (byteStreamReadBuffer == null) return;
        // A new frame must begin with the ack byte, so a chunk without it is dropped while the
        // buffer is empty.
        if (byteStreamReadBuffer.size() < 1 && !responseAckOK(datas)) return;
        byte[] buffer = null;
        try {
            final int total_size = getDataBufferLen();
            // Example: a frame length of 20 with 12 bytes buffered and a 10-byte chunk gives len
            // 8. Eight bytes complete the frame, and the remaining 2 are kept as the start of the
            // next frame.
            if (byteStreamReadBuffer.size() + datas.length >= total_size) {
                int len = total_size - byteStreamReadBuffer.size();
                byteStreamReadBuffer.write(datas, 0, len);
                buffer = byteStreamReadBuffer.toByteArray();
                byteStreamReadBuffer.reset();
                if (datas.length > len) {
                    // Bytes past the end of the frame start the next frame only if they begin with
                    // the ack byte.
                    if (responseAckOK(Arrays.copyOfRange(datas, len, datas.length))) {
                        byteStreamReadBuffer.write(datas, len, datas.length - len);
                    }
                }
            } else byteStreamReadBuffer.write(datas);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The frame is still incomplete, so processing waits for more bytes.
        if (buffer == null) {
            bufferEnd = false;
            return;
        }
        printBytes(TAG, buffer);
        // A frame that does not start with the ack byte clears t_data_valid instead of being
        // decoded.
        if (!responseAckOK(buffer)) {
            t_data_valid = false;
        } else {
            readDetectDatas(buffer);
        }
        processResultData();
    }

    /**
     * Reports the live sample when it is valid, then applies it to the current step.
     */
    protected void processResultData() {
        if (t_data_valid)
            mListener.onExhDataChange(detectCount + 1, t_opacity, t_absorption, t_temp, t_speed);
        switch (current_step) {
            case STEP_DETECT_ACCELERATE:
                processDetectAccelerate();
                break;
            case STEP_DETECT_SLOW:
                processDetectSlow();
                break;
            case STEP_READ_MAX:
                if (detectCount < DETECT_TIMES)
                    step_operate_info = "第 " + (detectCount + 1) + " 次检测完成，准备下一次检测";
                updateResultData();
                // Marking the step complete makes processDatas advance into the READ_MAX case of
                // doNextStep.
                step_completed = true;
                break;
        }
    }

    /**
     * The window opens at the first valid sample and closes once more than step_duration ms have
     * passed. Each sample in between reports the remaining whole seconds; for example, 1200 ms
     * elapsed of 3000 reports 2.
     */
    protected void processDetectAccelerate() {
        if (t_data_valid && timeStart < 1) {
            timeStart = System.currentTimeMillis();
            step_started = true;
        }
        if (step_started) {
            step_completed = System.currentTimeMillis() - timeStart > step_duration;
            if (!step_completed)
                mListener.onExhOperateChange(step_operate_info, (int) Math.ceil((step_duration - (System.currentTimeMillis() - timeStart)) / 1000f));
        }
    }

    /**
     * Uses the same window logic as the accelerate step, over DURATION_DETECT_SLOW.
     */
    protected void processDetectSlow() {
        if (t_data_valid && timeStart < 1) {
            timeStart = System.currentTimeMillis();
            step_started = true;
        }
        if (step_started) {
            step_completed = System.currentTimeMillis() - timeStart > step_duration;
            if (!step_completed)
                mListener.onExhOperateChange(step_operate_info, (int) Math.ceil((step_duration - (System.currentTimeMillis() - timeStart)) / 1000f));
        }
    }

    /**
     * Keeps a running mean of absorption over accepted readings. The left side uses the count
     * before the prefix increment: a mean of 1.2 over 1 reading plus t_absorption 1.6 gives (1.2 *
     * 1 + 1.6) / 2 = 1.4, with detectCount 2. A reading of 65535 is left out and does not raise
     * detectCount, so another round runs.
     */
    protected void updateResultData() {
        rotateSpeed = t_speed;
        temprature = t_temp;
        if (t_absorption != 65535) {
            absorption = (absorption * detectCount + t_absorption) / (++detectCount);
        }
        mListener.onExhDataResult(detectCount, t_absorption, rotateSpeed);
    }

    /**
     * Keeps a single response timeout pending: each send cancels the previous one and starts a new
     * 10 s wait.
     */
    protected void sendCommand(byte[] command) {
        delayTaskHandler.removeMessages(MESSAGE_WAIT_RESPONSE);
        lastestSendCommand = command;
        if (mListener != null) mListener.onExhSendCommand(command);
        delayTaskHandler.sendEmptyMessageDelayed(MESSAGE_WAIT_RESPONSE, TIMEOUT_WAIT_RESPONSE);
    }

    /**
     * The result is reported before the stop notice.
     */
    protected void notifyStopDetect() {
        onExhaustDetectResult(detectComplete);
        if (mListener != null) mListener.onExhStopDetect();
    }

    /**
     * Classifies by the last command sent, not by the reply bytes. Checks run in order, so if two
     * commands share a first byte, the earlier type wins. It needs lastestSendCommand to be set,
     * which processDatas checks first.
     */
    protected int checkCommandType(byte[] response) {
        if (lastestSendCommand[0] == commandCalibrate()[0])
            return COMMAND_TYPE_CALIBRATE;
        else if (lastestSendCommand[0] == commandClearMax()[0])
            return COMMAND_TYPE_CLEARMAX;
        else if (lastestSendCommand[0] == commandReadData()[0])
            return COMMAND_TYPE_READ_DATA;
        else if (lastestSendCommand[0] == commandReadMax()[0])
            return COMMAND_TYPE_READMAX;
        else return COMMAND_TYPE_UNDIFINED;
    }

    protected boolean responseStatusBusy(byte[] datas) {
        return datas[0] == 0x15;
    }

    /**
     * A reply counts as acknowledged when its first byte repeats the first byte of the last
     * command; both arrays must be non-empty.
     */
    protected boolean responseAckOK(byte[] datas) {
        return datas[0] == lastestSendCommand[0];
    }

    /**
     * Callbacks for prompts, the Next button, command bytes to send, live and per-round readings,
     * and the end of the run. The seconds argument is a countdown or an elapsed value, and 0 where
     * neither applies.
     */
    public interface OnExhOpaqueDetectListener {

        void onExhOperateChange(String info, int seconds);

        void onExhEnableNext(boolean next);

        void onExhSendCommand(byte[] command);

        void onExhDataChange(int times, float opacity, float absorption, float temp, int speed);

        void onExhDataResult(int times, float absorption, int speed);

        void onExhDetectComplete(boolean completed, float opacity, float absorption);

        void onExhStopDetect();
    }

}
