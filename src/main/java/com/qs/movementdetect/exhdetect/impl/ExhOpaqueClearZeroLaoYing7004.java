/*
 * Runs an opacity-meter zeroing sequence using 'L','Y' frames with an additive checksum.
 * commandstart starts zeroing, commandreadratio asks for the outcome, and commandstop sends the
 * same stop frame the calibration classes use. processDatas filters each reply before
 * processResponse. readRatioDatas turns status byte 5 into result. readDetectDatas keeps the same
 * running absorption mean and ratio as calibration.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;

import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.exhdetect.IExhOpaqueClearZero;

/**
 * 老影蓝牙
 * 清零
 */
public class ExhOpaqueClearZeroLaoYing7004 extends IExhOpaqueClearZero {


    public ExhOpaqueClearZeroLaoYing7004(Context context) {
        super(context);
    }

    @Override
    protected int getDataBufferLen() {
        return 60;
    }

    @Override
    public void processDatas(byte[] datas) {
        // Replies of one byte or less are dropped before the retry count is reset.
        if (datas.length <= 1) {
            return;
        }
        retryTimes = 0;
        // Cancels the pending response timeout.
        delayTaskHandler.removeMessages(MESSAGE_WAIT_RESPONSE);
        if (lastestSendCommand == null) {
            return;
        }
        // A busy reply stops the sequence through stopCalibrate.
        if (responseStatusBusy(datas)) {
            Utils.showToast("设备繁忙，无法完成指令");
            stopCalibrate();
            return;
        }

        // 校验失败时去掉首尾多余的 '$'
        if (!getCRC(datas)) {
            // One stray '$' is stripped, from the front if present, otherwise from the end; the
            // shortened frame is not rechecked here.
            if (datas[0] == 0x24) {
                byte[] tempData = new byte[datas.length - 1];
                for (int i = 1; i < datas.length; i++) {
                    tempData[i - 1] = datas[i];
                }
                datas = tempData;
            } else if (datas[datas.length - 1] == 0x24) {
                byte[] tempData = new byte[datas.length - 1];
                for (int i = 0; i < datas.length - 1; i++) {
                    tempData[i] = datas[i];
                }
                datas = tempData;
            }
        }
        // Frames still failing the checksum are passed on, and the readers below discard them.
        processResponse(checkCommandType(datas), datas);
    }

    /**
     * Command: 清零开始 -------------------------------------------------
     */
    @Override
    protected byte[] commandstart() {
        //LY|03|22|04|00|CRC
        byte commands[] = new byte[7];
        commands[0] = 'L';
        commands[1] = 'Y';
        commands[2] = 0x03;
        commands[3] = 0x22;
        commands[4] = 0x04;
        commands[5] = 0x00;
        // 0x03 + 0x22 + 0x04 + 0x00 gives checksum 0x29.
        commands[6] = getCRCbyte(commands);
        return commands;
    }

    /**
     * Command: 读取清零结果 -------------------------------------------
     */
    @Override
    protected byte[] commandreadratio() {
        byte commands[] = new byte[7];
        commands[0] = 'L';
        commands[1] = 'Y';
        commands[2] = 0x03;
        commands[3] = 0x23;
        commands[4] = 0x04;
        commands[5] = 0x00;
        // 0x03 + 0x23 + 0x04 + 0x00 gives checksum 0x2A.
        commands[6] = getCRCbyte(commands);
        return commands;
    }

    /**
     * Command: 停止 ---------------------------------------------
     */
    @Override
    protected byte[] commandstop() {
        //老影停止标定
        byte commands[] = new byte[7];
        commands[0] = 'L';
        commands[1] = 'Y';
        commands[2] = 0x03;
        // Identical to the calibration stop frame, checksum 0x28.
        commands[3] = 0x21;
        commands[4] = 0x04;
        commands[5] = 0x00;
        commands[6] = getCRCbyte(commands);
        return commands;
    }


    @Override
    protected byte[] commandReadData() {
        // 76 and 89 are 'L' and 'Y'; 0x17 is the sum of bytes 2 to 5.
        return new byte[]{76, 89, 0x02, 0x11, 0x04, 0x00, 0x17};
    }


    @Override
    protected void readDetectDatas(byte[] datas) {
        if (datas.length < 30) {
            return;
        }
        t_data_valid = getCRC(datas);
        if (!t_data_valid) {
            printBytes("bluetooth readDetectDatas unexpected(crc:" + t_data_valid + ")", datas);
            return;
        }
        t_absorption = byte2float(datas, 9);

        t_absorption_sum += t_absorption;
        readcnt++;
        // Running mean of valid readings; 1.0 then 3.0 give 2.0.
        absorption = t_absorption_sum / readcnt;

        // Same as standardabsoption * t_ratio / absorption, then clamped below.
        ratio = standardabsoption / (absorption / t_ratio);

        // Ratios over 10, including positive infinity from a zero mean, become 1.
        if (ratio > 10) {
            ratio = 1f;
        }
    }


    @Override
    protected void readRatioDatas(byte[] datas) {
        // Replies under 5 bytes are skipped without changing t_data_valid.
        if (datas.length < 5) {
            return;
        }
        t_data_valid = getCRC(datas);
        if (!t_data_valid) {
            printBytes("bluetooth readDetectDatas unexpected(crc:" + t_data_valid + ")", datas);
            return;
        }

        // Status values 1, 2 and 3 map to result; any other value leaves result unchanged.
        if (datas[5] == 0x01) {
            result = 1;
        } else if (datas[5] == 0x02) {
            result = 2;
        } else if (datas[5] == 0x03) {
            result = 3;
        }
    }

    /**
     * Sums bytes from index 2 to the one before last, wrapping modulo 256, and compares with the
     * last byte; frames of three bytes or fewer fail.
     */
    private boolean getCRC(byte[] buf) {
        if (buf.length <= 3) {
            return false;
        }
        byte crc = 0;
        for (int i = 2; i < buf.length - 1; i++) {
            crc += buf[i];
        }
        crc = (byte) (crc & 0xff);
        return crc == buf[buf.length - 1];
    }

    private byte getCRCbyte(byte[] buf) {
        if (buf.length <= 3) {
            return 0;
        }
        byte crc = 0;
        for (int i = 2; i < buf.length - 1; i++) {
            crc += buf[i];
        }
        crc = (byte) (crc & 0xff);
        return crc;
    }

    /**
     * Builds the int little-endian from four bytes at index, masking away sign extension after
     * each step, and reinterprets it as a float.
     */
    private static float byte2float(byte[] b, int index) {
        int l;
        l = b[index + 0];
        l &= 0xff;
        l |= ((long) b[index + 1] << 8);
        l &= 0xffff;
        l |= ((long) b[index + 2] << 16);
        l &= 0xffffff;
        l |= ((long) b[index + 3] << 24);
        return Float.intBitsToFloat(l);
    }
}
