/*
 * Drives a device whose commands are seven-byte frames told apart by byte 3. Its replies end in a
 * one-byte sum that getCRC checks. processDatas drops short and busy replies, strips a stray '$'
 * at either end when the checksum fails, and passes the reply to processResponse under the type
 * checkCommandType derives from the last command. Readings carry opacity and absorption as
 * little-endian floats. maxVal keeps each cycle's peak, and updateResultData folds it into a
 * running mean of absorption. To stop, stopDetect sends stop and sets isstop, and a later reply
 * that reaches the isstop check moves the run to STEP_DEVICE_STOP via Stoped.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;

import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;

import java.nio.ByteBuffer;

public class ExhOpaqueDetectLaoYing7004 extends IExhOpaqueDetect {
    /**
     * Peak absorption of the current cycle; updateResultData folds it into the mean and then
     * resets it to zero.
     */
    private float maxVal = 0;
    /**
     * Set by stopDetect, and cleared by processResponse once it has routed a reply to Stoped.
     */
    private boolean isstop=false;

    public ExhOpaqueDetectLaoYing7004(Context context) {
        super(context);
    }

    protected void processStop() {
        // Sends stop without changing current_step or isstop, so its reply takes the default
        // branch of processResponse.
        this.sendCommand(stopCommand());
    }
    /**
     * Runs STEP_DEVICE_UNDEFINE before sending stop. stopDetect sets isstop afterwards, so the
     * next reply is routed to Stoped.
     */
    protected void proStop() {
        current_step=STEP_DEVICE_UNDEFINE;
        stepAction();
        this.sendCommand(stopCommand());
    }

    @Override
    protected void resetData() {
        super.resetData();
        maxVal = 0;
    }

    @Override
    protected int getDataBufferLen() {
        return 60;
    }

    @Override
    protected boolean responseAckOK(byte[] response) {
        // A reply must be longer than three bytes and echo byte 3 of the command it answers.
        return response.length > 3 && response[3] == lastestSendCommand[3];
    }

    @Override
    protected int checkCommandType(byte[] response) {


        if (lastestSendCommand[3] == this.commandCalibrate()[3]) {
            return COMMAND_TYPE_CALIBRATE;
        }
        if (lastestSendCommand[3] == this.commandClearMax()[3]) {
            return COMMAND_TYPE_CLEARMAX;
        }
        // readData, readMax and startCommand are byte-identical, so this test returns
        // COMMAND_TYPE_READ_DATA before the readMax test is reached. Both get the same handling.
        if (lastestSendCommand[3] == this.commandReadData()[3]) {
            return COMMAND_TYPE_READ_DATA;
        }
        if (lastestSendCommand[3] == this.commandReadMax()[3]) {
            return COMMAND_TYPE_READMAX;
        }

        return COMMAND_TYPE_UNDIFINED;
    }

    /**
     * 处理接收到的数据
     */
    @Override
    public void processDatas(byte[] response) {
        // Replies of zero or one byte are dropped before the retry counter and the response
        // timeout are touched.
        if (response.length <= 1) {
            return;
        }
        // Reset before the null check, so any reply of two or more bytes cancels the pending
        // MESSAGE_WAIT_RESPONSE.
        this.retryTimes = 0;
        delayTaskHandler.removeMessages(MESSAGE_WAIT_RESPONSE);

        if (lastestSendCommand == null) {
            return;
        }

        // Busy means a three-byte reply whose byte 2 is 0x05; the run ends at once.
        if (responseStatusBusy(response)) {
            Utils.showToast("设备繁忙，无法完成指令");
            this.notifyStopDetect();
            return;
        }
        // Only one '$' is dropped: from the start if present, otherwise from the end. For {'$', A,
        // B} the reply becomes {A, B}, and the shortened reply is not checked again.
        if (!getCRC(response)) {
            if (response[0] == '$') {//开头
                byte[] bu = new byte[response.length - 1];
                for (int i = 1; i < response.length; i++) {
                    bu[i - 1] = response[i];
                }
                response = bu;
            } else if (response[response.length - 1] == '$') {//末尾
                byte[] bu = new byte[response.length - 1];
                for (int i = 0; i < response.length - 1; i++) {
                    bu[i] = response[i];
                }

                response = bu;
            }
        }
        // true means the reply was fully handled. Otherwise the step either advances via
        // MESSAGE_NEXT_STEP or repeats its action.
        if (this.processResponse(this.checkCommandType(response), response)) {
            return;
        }

        if (step_completed) {
            delayTaskHandler.sendEmptyMessage(MESSAGE_NEXT_STEP);
        } else {
            this.stepAction();
        }
    }

    @Override
    protected boolean processResponse(int type, byte[] response) {
        switch (type) {
            case COMMAND_TYPE_CALIBRATE:
                processCalibrate(response);
                return true;
            case COMMAND_TYPE_CLEARMAX:
                if (current_step == STEP_DETECT_READY) {
                    // At STEP_DETECT_READY the advance is delayed by step_duration and the reply is
                    // consumed.
                    delayTaskHandler.sendMessage(delayTaskHandler.obtainMessage(MESSAGE_NEXT_STEP, step_duration, 0));
                    return true;
                } else {
                    step_operate_info = "清除最大值完成...";
                    // Away from STEP_DETECT_READY, the clear reply completes the step. Unless
                    // isstop is set, processResponse returns false, so processDatas posts
                    // MESSAGE_NEXT_STEP at once.
                    step_completed = true;
                }
                break;

            case COMMAND_TYPE_READMAX://fallthrough
            case COMMAND_TYPE_READ_DATA:
                processReadData(response);
                break;
            default:
                // Only stop has no type. Without isstop it is the stop sent with the last read-max:
                // the run has ended, so its reply is consumed instead of ending it a second time.
                if (!isstop) return true;
                break;

        }
        // After stopDetect, the first reply of any type leads to STEP_DEVICE_STOP instead of normal
        // handling.
        if (isstop) {
            Stoped();
            isstop = false;
            return true;
        } else {
            bufferEnd = true;
            return false;
        }
    }

    @Override
    public void stopDetect() {
        this.proStop();
        isstop = true;
    }

    @Override
    protected void processResultData() {
        if (t_data_valid) {
            // The listener gets a 1-based count, detectCount + 1.
            mListener.onExhDataChange(this.detectCount + 1, t_opacity, t_absorption, t_temp, t_speed);
        }
        switch (this.current_step) {
            case STEP_DETECT_ACCELERATE:
                processDetectAccelerate();
                break;

            case STEP_DETECT_SLOW:
                processDetectSlow();
                break;

            case STEP_READ_MAX:
                if (detectCount < DETECT_TIMES) {
                    step_operate_info = "第 " + (detectCount + 1) + " 次检测完成，准备下一次检测";

                }
                // On the last cycle, stop is sent before updateResultData raises detectCount, so
                // this test still sees DETECT_TIMES - 1.
                if (this.detectCount == DETECT_TIMES - 1) {
                    this.processStop();
                }
                this.updateResultData();
                step_completed = true;
                break;
            default:
                break;
        }
    }

    private void Stoped() {

        // Starts the stop step uncompleted and runs its action directly, without waiting for
        // MESSAGE_NEXT_STEP.
        current_step = STEP_DEVICE_STOP;
        step_completed = false;
        stepAction();


    }

    @Override
    protected void processCalibrate(byte[] response) {
        // A reply starting with '$' is accepted without a checksum. Any other reply must pass
        // getCRC, or the run stops with a toast.
        if (response[0] == '$') {//开头
            super.processCalibrate(response);
            return;
        }
        if (!getCRC(response)) {
            Utils.showToast("校准失败");
            this.notifyStopDetect();
            return;
        }
        super.processCalibrate(response);
    }

    @Override
    protected byte[] commandCalibrate() {
        return new byte[]{0x4C, 0x59, 0x03, 0x20, 0x04, 0x00, 0x27};
    }

    @Override
    protected byte[] commandClearMax() {
        return new byte[]{0x4C, 0x59, 0x03, 0x2E, 0x04, 0x00, 0x35};
    }

    private byte[] startCommand() {
        return new byte[]{0x4C, 0x59, 0x02, 0x11, 0x04, 0x00, 0x17};
    }

    private byte[] stopCommand() {
        return new byte[]{0x4C, 0x59, 0x03, 0x21, 0x04, 0x00, 0x28};
    }

    @Override
    protected byte[] commandReadMax() {
        return new byte[]{0x4C, 0x59, 0x02, 0x11, 0x04, 0x00, 0x17};
    }

    @Override
    protected byte[] commandReadData() {
        return new byte[]{0x4C, 0x59, 0x02, 0x11, 0x04, 0x00, 0x17};
    }

    @Override
    protected boolean responseStatusBusy(byte[] response) {
        return response.length == 3 && response[2] == 0x05;
    }

    @Override
    protected void readDetectDatas(byte[] datas) {
        // Buffers under 30 bytes are ignored without touching t_data_valid, so its previous value
        // stays.
        if (datas.length < 30) {
            return;
        }
        t_data_valid = getCRC(datas);
        if (!t_data_valid) {
            this.printBytes("bluetooth readDetectDatas unexpected(crc:" + t_data_valid + ")", datas);
            return;
        }

        //0x55 0x40 0x1C 0x01 0x98 0x90 0x01 0x00 0x2E 0xDB 0x67 0x44 0x00 0x00 0x22 0x42 0x00 0x00 0x42 0x41 0xA5 0xA8
        //0  1    2 3    4    5    6    7    8....11  12.....15 16.....19  20.... 23 24...27  28


        t_opacity = byte2float(datas, 9);

        t_absorption = byte2float(datas, 17);

        t_speed = 0;

        maxVal = Math.max(t_absorption, maxVal);
    }

    @Override
    protected void updateResultData() {
        this.rotateSpeed = t_speed;
        this.temprature = t_temp;
        // Skipped when maxVal equals 0xFFFF; otherwise this is a running mean. Example: absorption
        // 4.0 after 2 cycles with maxVal 7.0 makes detectCount 3 and absorption (4.0*2 + 7.0)/3 =
        // 5.0.
        if (maxVal != 0xFFFF) {
            absorption = (absorption * detectCount++ + maxVal) / detectCount;
        }

        // The listener gets the new count and this cycle's peak, then maxVal restarts from zero
        // for the next cycle.
        mListener.onExhDataResult(this.detectCount, maxVal, t_speed);

        maxVal = 0;
    }

    private static float byte2float(byte[] data, int index) {

        // Assembles four bytes little-endian into raw IEEE 754 bits, and each mask drops the sign
        // extension of the byte just added. Bytes 00 00 80 3F give 0x3F800000, which is 1.0f.
        long l;
        l = data[index + 0];
        l &= 0xff;
        l |= ((long) data[index + 1] << 8);
        l &= 0xffff;
        l |= ((long) data[index + 2] << 16);
        l &= 0xffffff;

        l |= ((long) data[index + 3] << 24);
        return Float.intBitsToFloat((int) l);
    }

    private static byte[] float2byte(float f) {
        // 把float转换为byte[]
        byte[] b = new byte[4];
        ByteBuffer bb = ByteBuffer.allocate(b.length);
        bb.putFloat(f);
        byte[] array = bb.array();
        return array;
    }

    private boolean getCRC(byte[] iSource) {
        if (iSource.length <= 3) {
            return false;
        }
        // Adds bytes 2 through the second-to-last into a byte, wrapping mod 256, and compares the
        // sum with the last byte. For {x, y, 0x01, 0x02, 0x03} the sum 0x03 matches. Frames of
        // three bytes or fewer fail.
        byte crc = 0;
        for (int i = 2; i < iSource.length - 1; i++) {
            crc += iSource[i];
        }
        crc &= 0xff;
        return crc == iSource[iSource.length - 1];
    }
}
