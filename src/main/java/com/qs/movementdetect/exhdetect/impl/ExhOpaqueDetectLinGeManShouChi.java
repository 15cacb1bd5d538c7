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
        String msg = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(datas)).toString();
        Log.d(tag, msg);
        return msg;
    }

    @Override
    protected boolean processResponse(int type, byte[] response) {
        switch (type) {
            case 100:
                processCalibrate(response);
                return true;
            case 101:
                // The first @VAL reply at step 120 starts the timed step and sets readied. Later
                // ones complete the step.
                if (current_step == 120 && readied == false) {
                    this.delayTaskHandler.sendMessage(this.delayTaskHandler.obtainMessage(200, step_duration, 0));
                    readied = true;
                    return true;
                } else {
                    step_operate_info = "清除最大值完成...";
                    step_completed = true;
                }
                break;

            case 102://fallthrough
            case 103:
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
        return this.current_step == 150 ? 8 : 10;
    }

    @Override
    protected void sendCommand(byte[] command) {
        // Null commands are dropped here, so readData, and readMax before the last test, send
        // nothing.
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
        // Collection is stopped only on the last test.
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
        // Clears every pending message, then runs step 200 one second later. new Handler() needs a
        // Looper on the calling thread.
        this.delayTaskHandler.removeCallbacksAndMessages(null);
        current_step = 200;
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
        // Stored for processReadData, which parses this text rather than its own argument, so this
        // must run first.
        this.response = ack;
        if ("STOP_CORRECT".equals(ack.trim())) {
            return 100;
        }
        if (ack.endsWith("@VAL")) {
            if (current_step == 100 || current_step == 120) {
                return 101;
            }
            if (current_step == 150) {
                return 102;
            }
            // @VAL replies after stopping are ignored.
            if (current_step == 200) {
                return 0;
            } else {
                return 103;
            }
        }
        return 0;
    }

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
        // Counted only when step 120 has set readied, so each cycle adds to the mean once.
        if (readied) {
            absorption = (absorption * detectCount++ + maxVal) / detectCount;
            mListener.onExhDataResult(this.detectCount, maxVal, t_speed);
            readied = false;
        }
    }
}
