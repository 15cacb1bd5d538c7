/*
 * Calibrates an opacity meter over a serial link with the same 'L','Y' frames, additive checksum
 * and reply handling as ExhOpaqueCalibrateLaoYing7004. It differs only in byte 3 of the read-ratio
 * command (0x13) and in taking the coefficient from reply offset 17. processDatas filters each
 * reply and routes it to processResponse. readRatioDatas fills t_ratio, readDetectDatas turns a
 * running absorption mean into ratio, and commandwriteratio sends that ratio to the device.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;

import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.exhdetect.IExhOpaqueCalibrate;

import java.nio.ByteBuffer;

/**
 * 老影公共串口
 */
public class ExhOpaqueCalibrateLaoYingOld7004 extends IExhOpaqueCalibrate {


    public ExhOpaqueCalibrateLaoYingOld7004(Context context) {
        super(context);
    }

    @Override
    public void processDatas(byte[] datas) {
        // A reply of one byte or less returns before any state changes.
        if (datas.length <= 1) {
            return;
        }

        // Every reply clears retryTimes and cancels pending MESSAGE_WAIT_RESPONSE before the
        // outstanding command is checked.
        retryTimes = 0;
        delayTaskHandler.removeMessages(MESSAGE_WAIT_RESPONSE);
        if (lastestSendCommand == null) {
            return;
        }

        // On a busy reply the calibration is stopped outright rather than retried.
        if (responseStatusBusy(datas)) {
            Utils.showToast("设备繁忙，无法完成指令");
            stopCalibrate();
            return;
        }

        // 校验失败时去掉首尾多余的 '$'
        if (!getCRC(datas)) {
            // Only one stray '$' is dropped, leading first, trailing only when the first byte is
            // not '$'; the result is not rechecked here.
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
        processResponse(checkCommandType(datas), datas);
    }


    @Override
    protected byte[] commandstart() {
        byte commands[] = new byte[7];
        commands[0] = 'L';
        commands[1] = 'Y';
        commands[2] = 0x03;
        commands[3] = 0x20;
        commands[4] = 0x04;
        commands[5] = 0x00;
        // 0x03 + 0x20 + 0x04 + 0x00 gives checksum 0x27.
        commands[6] = getCRCbyte(commands);

        return commands;
    }

    /**
     * Command: 读取系数 -------------------------------------------
     */
    @Override
    protected byte[] commandreadratio() {
        byte commands[] = new byte[7];
        commands[0] = 'L';
        commands[1] = 'Y';
        commands[2] = 0x02;
        commands[3] = 0x13;
        commands[4] = 0x04;
        commands[5] = 0x00;
        // 0x02 + 0x13 + 0x04 + 0x00 gives checksum 0x19.
        commands[6] = getCRCbyte(commands);
        return commands;
    }

    @Override
    protected void readRatioDatas(byte[] datas) {
        // Replies under 8 bytes are skipped without touching t_data_valid; a checksum failure sets
        // it false, logs, and keeps the old t_ratio.
        if (datas.length < 8) {
            return;
        }
        t_data_valid = getCRC(datas);
        if (!t_data_valid) {
            printBytes("bluetooth readDetectDatas unexpected(crc:" + t_data_valid + ")", datas);
            return;
        }
        // The coefficient is read little-endian from bytes 17 to 20.
        t_ratio = byte2float(datas, 17);
    }

    /**
     * Command: 停止标定 ---------------------------------------------
     */
    @Override
    protected byte[] commandstop() {
        byte commands[] = new byte[7];
        commands[0] = 'L';
        commands[1] = 'Y';
        commands[2] = 0x03;
        commands[3] = 0x21;
        commands[4] = 0x04;
        commands[5] = 0x00;
        // Same as commandstart except byte 3, so the checksum is 0x28.
        commands[6] = getCRCbyte(commands);

        return commands;

    }

    /**
     * Command: 写入设备进行系数保存 ----------------------------------
     */
    @Override
    protected byte[] commandwriteratio() {
        //写入设备
        byte commands[] = new byte[10];
        commands[0] = 'L';
        commands[1] = 'Y';
        commands[2] = 0x01;
        commands[3] = 0x03;
        commands[4] = 0x07;
        // float2byte returns the ratio little-endian, matching the byte order byte2float decodes.
        byte[] ratioBytes = float2byte(ratio);
        commands[5] = ratioBytes[0];
        commands[6] = ratioBytes[1];
        commands[7] = ratioBytes[2];
        commands[8] = ratioBytes[3];
        commands[9] = getCRCbyte(commands);

        return commands;
    }

    @Override
    protected byte[] commandReadData() {
        // Hard-coded frame: 76 and 89 are 'L' and 'Y', and 0x17 is the sum of bytes 2 to 5.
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
        // Mean of all valid readings since the sum and count were reset; 1.0, 2.0 and 3.0 give
        // 2.0.
        absorption = t_absorption_sum / readcnt;

        // Same as standardabsoption * t_ratio / absorption: standard 3.0, mean 2.0, t_ratio 1.0
        // give 1.5.
        ratio = standardabsoption / (absorption / t_ratio);

        // Any ratio over 10, such as the positive infinity from a zero mean, is replaced by 1.
        if (ratio > 10) {
            ratio = 1f;
        }
    }

    /**
     * The sum runs over bytes 2 to length minus 2 in a byte, wrapping modulo 256, and must match
     * the final byte; three bytes or fewer always fail.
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
     * Four bytes at index form the int little-endian; the masks clear sign extension from negative
     * bytes before each OR, then the bits become a float.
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

    //高底位颠倒
    private static byte[] float2byte(float f) {

        // Reversing ByteBuffer's default big-endian output yields little-endian bytes.
        ByteBuffer buf = ByteBuffer.allocate(4).putFloat(f);
        byte reservebt[] = buf.array();
        byte res[] = new byte[4];
        res[0] = reservebt[3];
        res[1] = reservebt[2];
        res[2] = reservebt[1];
        res[3] = reservebt[0];
        return res;
    }

    @Override
    protected int getDataBufferLen() {
        return 60;
    }

}
