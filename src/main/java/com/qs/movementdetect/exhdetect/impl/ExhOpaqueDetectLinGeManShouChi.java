/*
 * Drives a device that exchanges text. Commands are ASCII strings, and each reply is decoded as
 * UTF-8 before checkCommandType classifies it. A reply that trims to STOP_CORRECT counts as
 * calibration. One ending in @VAL is typed by current_step, and processReadData splits it on '@'
 * into the peak and the current absorption. The first @VAL reply at STEP_DETECT_READY sets readied
 * and schedules the next step. updateResultData adds the cycle's peak to the running mean only
 * while readied is set, then clears it. Stopping sends the stop text and runs STEP_DEVICE_STOP a
 * second later.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class ExhOpaqueDetectLinGeManShouChi extends IExhOpaqueDetect {
    /**
     * Last reply text, saved by checkCommandType. processReadData parses this field rather than
     * its byte argument, so classification must run first.
     */
    protected String response = null;
    protected boolean readied = false;
    private float maxVal = 0;
    private boolean isstop = false;
    protected Pattern patResult = Pattern.compile("^([0-9]+.[0-9])@([0-9]+.[0-9])@VAL$");

    public ExhOpaqueDetectLinGeManShouChi(Context context) {
        super(context);
    }


    @Override
    protected String printBytes(String tag, byte[] datas) {
        // Logs replies as UTF-8 text rather than bytes.
        String msg = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(datas)).toString();
        Log.d(tag, msg);
        return msg;
    }

    @Override
    protected boolean processResponse(int type, byte[] response) {
        switch (type) {
            case COMMAND_TYPE_CALIBRATE:
                processCalibrate(response);
                return true;
            case COMMAND_TYPE_CLEARMAX:
                // The first @VAL reply at STEP_DETECT_READY starts the timed step and sets readied.
                // Later ones complete the step.
                if (current_step == STEP_DETECT_READY && readied == false) {
                    delayTaskHandler.sendMessage(delayTaskHandler.obtainMessage(MESSAGE_NEXT_STEP, step_duration, 0));
                    readied = true;
                    return true;
                } else {
                    step_operate_info = "清除最大值完成...";
                    step_completed = true;
                }
                break;

            case COMMAND_TYPE_READMAX://fallthrough
            case COMMAND_TYPE_READ_DATA:
                processReadData(response);
                break;
            default:
                break;

        }
        bufferEnd = true;
        return false;
    }

    @Override
    protected int getDataBufferLen() {
        // Expected reply length: 8 at STEP_READ_MAX, 10 otherwise.
        return current_step == STEP_READ_MAX ? 8 : 10;
    }

    @Override
    protected void sendCommand(byte[] command) {
        // commandReadData always returns null, so that command is never sent.
        if (command == null) {
            return;
        }
        super.sendCommand(command);
    }

    @Override
    protected byte[] commandCalibrate() {
        return "APP_START_CORRECT".getBytes();//校准
    }

    @Override
    protected byte[] commandClearMax() {//开始检测
        return "APP_START_COLLECT".getBytes();
    }

    @Override
    protected byte[] commandReadMax() {//停止检测
        // The stop text goes out only once detectCount reaches DETECT_TIMES - 1; earlier cycles
        // get null and send nothing.
        if (detectCount < DETECT_TIMES - 1) {
            return null;
        }
        return "APP_STOP_COLLECT".getBytes();
    }

    @Override
    public void stopDetect() {
        this.proStop();
    }

    protected void proStop() {
        step_completed = false;
        this.sendCommand(stopCommand());
        // Clears every pending message, then runs STEP_DEVICE_STOP one second later. new Handler()
        // needs a Looper on the calling thread.
        this.delayTaskHandler.removeCallbacksAndMessages(null);
        current_step = STEP_DEVICE_STOP;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stepAction();
            }
        }, 1000);
    }

    private byte[] stopCommand() {
        return "APP_STOP_COLLECT".getBytes();
    }

    @Override
    protected byte[] commandReadData() {
        return null;
    }

    @Override
    protected boolean responseStatusBusy(byte[] response) {
        return false;
    }

    @Override
    protected int checkCommandType(byte[] response) {

        String ack = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(response)).toString();
        this.response = ack;
        if ("STOP_CORRECT".equals(ack.trim())) {
            return COMMAND_TYPE_CALIBRATE;
        }
        if (ack.endsWith("@VAL")) {
            if (current_step == STEP_DEVICE_READY || current_step == STEP_DETECT_READY) {
                return COMMAND_TYPE_CLEARMAX;
            }
            if (current_step == STEP_READ_MAX) {
                return COMMAND_TYPE_READMAX;
            }
            // After stopping, @VAL replies are typed undefined, so nothing more is parsed.
            if (current_step == STEP_DEVICE_STOP) {
                return COMMAND_TYPE_UNDIFINED;
            } else {
                return COMMAND_TYPE_READ_DATA;
            }
        }
        return COMMAND_TYPE_UNDIFINED;
    }

    /**
     * Left empty; values come from the reply text in processReadData.
     */
    @Override
    protected void readDetectDatas(byte[] datas) {
    }

    @Override
    protected void processReadData(byte[] response) {
        String[] res = this.response.trim().split("@");

        t_data_valid = !TextUtils.isEmpty(this.response.trim()) && res.length >= 2;
        if (t_data_valid) {
            maxVal = Utils.parseFloat(res[0]);
            t_absorption = Utils.parseFloat(res[1]);
        }

        processResultData();
    }

    @Override
    protected void updateResultData() {
        // Counted only when STEP_DETECT_READY has set readied, so each cycle adds to the mean once.
        if (readied) {
            // Running mean: absorption 2.0 after 1 cycle with maxVal 5.0 gives detectCount 2 and
            // absorption (2.0 + 5.0)/2 = 3.5.
            absorption = (absorption * detectCount++ + maxVal) / detectCount;
            mListener.onExhDataResult(this.detectCount, maxVal, t_speed);
            readied = false;
        }
    }
}
