/*
 * Runs an opacity-meter detection for a device with no start or clear commands, on the base
 * class's step machine. A reply is accepted when its first byte echoes the opcode sent. A first
 * byte of 0x15 is treated as busy. Readings are checked and turned into absorption the same way as
 * the two-byte protocol elsewhere, keeping the peak in maxVal. updateResultData averages that peak
 * into absorption and then zeroes it.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;

import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;

public class ExhOpaqueDetectYuWei700 extends IExhOpaqueDetect {
    public ExhOpaqueDetectYuWei700(Context context) {super(context);}
    @Override
    protected void resetData() {
        super.resetData();
        maxVal = 0;
    }

    @Override
    protected int getDataBufferLen() {
        return 8;
    }
    @Override
    protected boolean responseAckOK(byte[] readBuf) {
        // The ack test needs lastestSendCommand to be set. Only the echoed opcode is compared, not
        // the checksum.
        return readBuf[0] == lastestSendCommand[0];
    }
    @Override
    protected int checkCommandType(byte[] readBuf) {
        // No clear-max type exists here, because commandClearMax never sends anything.
        if (lastestSendCommand[0] == commandCalibrate()[0]) {
            return COMMAND_TYPE_CALIBRATE;
        } else if (lastestSendCommand[0] == commandReadData()[0]) {
            return current_step == STEP_READ_MAX ? COMMAND_TYPE_READMAX : COMMAND_TYPE_READ_DATA;
        } else {
            return COMMAND_TYPE_UNDIFINED;
        }
    }

    @Override
    protected byte[] commandCalibrate() {
        byte[] finalBytes = new byte[2];
        finalBytes[0] = 'l';
        finalBytes[1] = getCRC(finalBytes);
        return finalBytes;
    }

    @Override
    protected byte[] commandClearMax() {
        // This device gets no clear command. The peak is zeroed locally and MESSAGE_NEXT_STEP is
        // posted, carrying step_duration as arg1 only at STEP_DETECT_READY. The method returns
        // null, so no bytes are built.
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
        return commandReadData();
    }
    @Override
    protected byte[] commandReadData() {
        byte[] finalBytes = new byte[2];
        finalBytes[0] = 'u';
        finalBytes[1] = getCRC(finalBytes);
        return finalBytes;
    }

    @Override
    protected boolean responseStatusBusy(byte[] readBuf) {
        return readBuf[0] == 0x15;
    }

    @Override
    protected void readDetectDatas(byte[] readBuf) {
        byte crc = getCRC(readBuf);
        int esp8266Crc = readBuf[readBuf.length - 1] & 0xFF;
        int androidCrc = crc & 0xFF;
        t_data_valid = esp8266Crc == androidCrc;
        if (t_data_valid && readBuf.length >= 3) {
            t_opacity = ((readBuf[1] << 8) | (readBuf[2] & 0xFF)) / 10f;
            t_absorption = (float) (-Math.log(1 - (t_opacity / 100)) / 0.43f);
            if (Float.isNaN(t_absorption) || t_absorption == 0) {
                t_absorption = 0;
            }
            maxVal = Math.max(t_absorption, maxVal);
        } else {
            printBytes("bluetooth readDetectDatas unexpected(crc:" + t_data_valid + ")", readBuf);
            Utils.showToast("CRC验证失败：" + String.format("%02X", androidCrc));
        }
    }
    
    @Override
    protected void updateResultData() {
        rotateSpeed = t_speed;
        temprature = t_temp;
        if (maxVal != 65535) {
            this.absorption = (this.absorption * detectCount++ + maxVal) / detectCount;
        }
        mListener.onExhDataResult(detectCount, maxVal, t_speed);
        maxVal = 0;
    }

    /**
     * Returns the negated byte sum of all but the last slot, so a valid frame sums to 0 mod 256.
     */
    private byte getCRC(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i] & 0xff;
        }
        return (byte) ((~sum + 1) & 0xff);
    }

    private float maxVal = 0;
}
