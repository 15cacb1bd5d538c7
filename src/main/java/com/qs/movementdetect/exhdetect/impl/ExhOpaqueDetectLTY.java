/*
 * Drives an instrument that exchanges short byte frames, and types each reply from the second byte
 * of the last command sent. The calibrate step first sends calibrate. Its reply sets calibrated,
 * and from then on the same step sends the detect command. Detect replies complete the step and
 * may set detected, which alone lets STEP_READ_MAX run. Timed steps wait through sendWaitMessage
 * with a fixed 30 s step_duration. Readings are parsed from ASCII digits, maxVal keeps the
 * highest, and updateResultData copies it into absorption.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;

import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;

/**
 * Runs calibration and detection both at the calibrate step and reports the highest reading seen
 * as the result. Auto mode stays off everywhere except the calibrate step.
 */
public class ExhOpaqueDetectLTY extends IExhOpaqueDetect {
    /**
     * Highest absorption parsed since the last resetStep; readDetectDatas can only raise it.
     */
    protected float maxVal = 0;
    /**
     * Set by processCalibrate. It switches the calibrate step from sending calibrate to sending
     * detect, and changes how a later calibrate-type reply is handled.
     */
    protected boolean calibrated = false;
    /**
     * Set only by a detect reply whose second byte is 0x54, and cleared by resetStep.
     */
    protected boolean detected = false;
    protected static final int COMMAND_TYPE_DETECT = 1001;

    public ExhOpaqueDetectLTY(Context context) {
        super(context);
    }

    @Override
    public IExhOpaqueDetect autoMode(boolean mode) {
        // The argument is ignored, so callers cannot turn auto mode on; only doNextStep does,
        // through super.autoMode(true) on the calibrate step.
        return super.autoMode(false);
    }

    @Override
    public void startDetect() {
        // Forced off before the base starts, so a run does not begin in auto mode.
        autoMode(false);
        super.startDetect();
    }

    @Override
    protected void resetStep() {
        // Cleared before super.resetStep() so the new run starts uncalibrated, with no peak and no
        // detect reply.
        calibrated = false;
        detected = false;
        maxVal = 0;
        super.resetStep();
    }

    @Override
    protected void resetData() {
        super.resetData();
        // Replaces the base value after super.resetData(). A 0x34 detect reply increments it, and
        // readDetectDatas sets it to DETECT_TIMES.
        detectCount = -1;
    }

    @Override
    protected int getDataBufferLen() {
        return 14;
    }

    @Override
    protected void doNextStep() {
        super.doNextStep();
        // Set after super.doNextStep() so it replaces whatever the base set. sendWaitMessage
        // passes it as the delay argument of MESSAGE_STEP_WAIT.
        step_duration = 30000;
        if (current_step == STEP_DEVICE_CALIBRATE) {
            super.autoMode(true);
            step_operate_info = "正在连接设备，准备复位...";
            mListener.onExhOperateChange(step_operate_info, 0);
        }
    }

    @Override
    protected void stepAction() {
        switch (current_step) {
            case STEP_DEVICE_CALIBRATE:
                if (calibrated) {
                    // Once calibrated, the calibrate step sends the detect command instead of
                    // repeating the base action.
                    sendCommand(commandDetect());
                } else {
                    super.stepAction();
                }
                break;
            case STEP_DETECT_ACCELERATE://加速
            case STEP_DETECT_SLOW://一档减速
                // These steps send no command; they only restart the wait timer with
                // step_duration.
                sendWaitMessage();
                break;
            default:
                super.stepAction();
                break;
        }
    }

    @Override
    protected boolean skipStep(int step) {
        // STEP_DEVICE_READY is always skipped. STEP_READ_MAX runs only after a 0x54 detect reply
        // has set detected.
        return step == STEP_DEVICE_READY || (step == STEP_READ_MAX && !detected);
    }

    @Override
    protected boolean responseAckOK(byte[] response) {
        // Accepts a reply of at least three bytes whose first byte equals the first byte of the
        // last command sent.
        return response.length > 2 && response[0] == lastestSendCommand[0];
    }

    @Override
    protected int checkCommandType(byte[] response) {
        // Order matters: the calibrate test runs first. Any reply whose second byte is 0x33 counts
        // as calibrate, whatever was sent last.
        if (lastestSendCommand[1] == this.commandCalibrate()[1] || response[1] == 0x33) {
            return COMMAND_TYPE_CALIBRATE;
        }
        if (lastestSendCommand[1] == this.commandDetect()[1]) {
            return COMMAND_TYPE_DETECT;
        }
        if (lastestSendCommand[1] == this.commandReadMax()[1]) {
            return COMMAND_TYPE_READMAX;
        }
        return COMMAND_TYPE_UNDIFINED;
    }

    @Override
    protected boolean processResponse(int type, byte[] response) {
        boolean result = false;
        switch (type) {
            case COMMAND_TYPE_UNDIFINED:
                break;
            case COMMAND_TYPE_CALIBRATE:
                // After calibration, a calibrate-type reply is consumed here and starts the wait.
                // The first one only sets calibrated and returns false, leaving further handling
                // to the caller.
                if (calibrated) {
                    step_operate_info = "设备准备完成，请插入探头...";
                    mListener.onExhOperateChange(step_operate_info, 0);
                    sendWaitMessage();
                    result = true;
                } else {
                    processCalibrate(response);
                }
                break;
            case COMMAND_TYPE_DETECT:
                // Each of the three codes completes the step, and only 0x34 counts a detection.
                // Any other code leaves step_completed as it was but still restarts the wait.
                if (response[1] == 0x34) {
                    this.detectCount++;
                    step_completed = true;
                } else if (response[1] == 0x35) {
                    step_completed = true;
                } else if(response[1] == 0x54){
                    detected = true;
                    step_completed = true;
                }
                sendWaitMessage();
                break;
            default:
                result = super.processResponse(type, response);
                break;
        }
        return result;
    }

    @Override
    protected void processCalibrate(byte[] response) {
        calibrated = true;
    }

    @Override
    public byte[] commandCalibrate() {
        return new byte[]{0x3A, 0x52, 0x1A};
    }

    public byte[] commandDetect() {
        return new byte[]{0x3A, 0x54, 0x33, 0x1A};
    }

    @Override
    protected byte[] commandReadMax() {
        return new byte[]{0x3A, 0x44, 0x1A};
    }

    @Override
    protected byte[] commandClearMax() {//没有清除指令
        return null;
    }

    @Override
    protected byte[] commandReadData() {
        return null;
    }

    @Override
    protected boolean responseStatusBusy(byte[] response) {
        // Busy means shorter than three bytes or not starting with 0x3A.
        return (response.length < 3) || response[0] != 0x3A;
    }

    @Override
    protected void readDetectDatas(byte[] datas) {
        // Marked valid without any checksum; a short buffer is only logged.
        t_data_valid = true;
        if (datas.length < this.getDataBufferLen()) {
            this.printBytes("bluetooth readDetectDatas unexpected(crc:" + t_data_valid + ")", datas);
            return;
        }
        //3A 41 50 54 54 37 38 37 43 2E 38 31 0D 1A

        t_absorption = (datas[7] & 0xff) - 0x30;
        t_absorption *= 10;
        t_absorption += ((datas[8] & 0xff) - 0x30);

        t_absorption += ((datas[10] & 0xff) - 0x30) * 0.1f;
        t_absorption += ((datas[11] & 0xff) - 0x30) * 0.01f;

        t_speed = -1;// no data

        // Keeps the peak across readings. After one reading, detectCount is set straight to
        // DETECT_TIMES.
        maxVal = Math.max(t_absorption, maxVal);
        detectCount = DETECT_TIMES;
    }

    @Override
    protected void updateResultData() {
        // The reported absorption is the peak, not a mean.
        this.absorption = maxVal;
    }

    protected void sendWaitMessage(){
        // Removing first keeps at most one MESSAGE_STEP_WAIT from this method queued, so repeated
        // replies restart the wait rather than stacking it.
        delayTaskHandler.removeMessages(MESSAGE_STEP_WAIT);
        delayTaskHandler.sendMessage(delayTaskHandler.obtainMessage(MESSAGE_STEP_WAIT, step_duration, 0));
    }
}
