/*
 * Drives a device whose data replies are 25-byte frames that open with 0xA1 and close with 0xA2. A
 * single read command serves both for readings and for read-max. checkCommandType types framed
 * replies by current_step and matches other replies on byte 2 against the calibrate command.
 * commandClearMax sends nothing; it resets the peak and schedules the next step itself.
 * readDetectDatas keeps the peak absorption in maxVal, and updateResultData folds it into a
 * running mean and clears it.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;

import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;

public class ExhOpaqueDetectMKT602 extends IExhOpaqueDetect {

    private float maxVal = 0;

    public ExhOpaqueDetectMKT602(Context context) {
        super(context);
    }

    @Override
    protected void resetData() {
        super.resetData();
        maxVal = 0;
    }

    @Override
    protected int getDataBufferLen() {
        // readDetectDatas parses only replies of exactly this length.
        return 25;
    }

    private byte getCRC(byte[] iSource) {
        if(iSource.length < 3){
            return 0;
        }
        int crc = 0;
        for (int i = 1; i < iSource.length - 2; i++) {
            crc += iSource[i] & 0xff;
        }
        crc &= 0xff;
        return (byte)(0x100-crc);
    }

    @Override
    protected boolean responseAckOK(byte[] response) {
        //校验头尾
        return (response[0] & 0xff) == 0xA1 && (response[response.length-1] & 0xff) == 0xA2;
    }

    @Override
    protected int checkCommandType(byte[] response) {
        // Framing alone decides: a framed reply is read-max at STEP_READ_MAX and a reading
        // anywhere else.
        if ((response[0] & 0xff) == 0xA1 && (response[response.length-1] & 0xff) == 0xA2) {
            if(current_step == STEP_READ_MAX){
                return COMMAND_TYPE_READMAX;
            }else{
                return COMMAND_TYPE_READ_DATA;
            }
        }
        if (response[2] == this.commandCalibrate()[2]) {
            return COMMAND_TYPE_CALIBRATE;
        }
        return COMMAND_TYPE_UNDIFINED;
    }

    @Override
    public byte[] commandCalibrate() {
        return new byte[]{0x02, 0x01, 0x33,(byte)0xcc, 0x03};//校准
    }

    @Override
    protected byte[] commandClearMax() {//清除最大值
        // Resets the peak and advances without sending anything: after step_duration at
        // STEP_DETECT_READY, otherwise at once.
        maxVal = 0;
        if (current_step == STEP_DETECT_READY) {
            delayTaskHandler.sendMessage(delayTaskHandler.obtainMessage(MESSAGE_NEXT_STEP, step_duration, 0));
        } else {
            delayTaskHandler.sendEmptyMessage(MESSAGE_NEXT_STEP);
        }
        return null;
    }

    @Override
    protected byte[] commandReadMax() {
        return this.commandReadData();
    }

    //此版本只有读取最大值指令，等价于commandReadData
    @Override
    protected byte[] commandReadData() {
        return new byte[]{0x02, 0x02, 0x22, 0x5e, 0x7E, 0x03};
    }

    //此版本只有读取最大值指令，等价于读取最大值
    @Override
    protected void readDetectDatas(byte[] datas) {
        t_data_valid = (datas[0] & 0xff) == 0xA1 && (datas[datas.length-1] & 0xff) == 0xA2;
        if(t_data_valid && datas.length == this.getDataBufferLen()) {
            // Opacity comes from bytes 1-2 and absorption from bytes 14-15, low byte first with
            // the high byte signed, both in hundredths. Bytes 0x10, 0x02 give 0x0210 = 528, so
            // 5.28.
            t_opacity = datas[2]<<8 | (datas[1]&0xff);

            t_absorption = datas[15]<<8| (datas[14]&0xff);
            t_absorption /=100f;
            t_opacity /= 100f;
            maxVal = Math.max(t_absorption,maxVal);

        }else{
            this.printBytes("bluetooth readDetectDatas unexpected(crc:" + t_data_valid + ")", datas);
        }

    }

    @Override
    protected void updateResultData() {
        this.rotateSpeed = t_speed;
        this.temprature = t_temp;
        // Skipped when maxVal equals 0xFFFF; otherwise this is a running mean, with detectCount
        // raised by one before the division.
        if(maxVal != 0xFFFF){
            absorption = (absorption*detectCount++ + maxVal)/detectCount;
        }

        mListener.onExhDataResult(detectCount,maxVal,t_speed);

        // Cleared after reporting so each cycle's peak starts from zero.
        maxVal = 0;
    }

    @Override
    protected boolean responseStatusBusy(byte[] response) {
        return false;
    }

    @Override
    protected boolean skipStep(int step) {
        // The calibrate step is never run for this device.
        return step == STEP_DEVICE_CALIBRATE;
    }


}
