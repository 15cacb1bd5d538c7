/*
 * Runs an opacity-meter calibration over a serial link using frames that start with 'L','Y', carry
 * three command bytes (plus a four-byte float when writing) and end with a one-byte additive
 * checksum. Each reply passes through processDatas, which drops it when no command is outstanding,
 * stops on a busy reply, trims a stray '$' and hands it to processResponse. readRatioDatas stores
 * the device coefficient in t_ratio. readDetectDatas averages absorption and derives ratio from
 * that mean and the last stored t_ratio. commandwriteratio sends ratio back to the device.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;

import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.exhdetect.IExhOpaqueCalibrate;

import java.nio.ByteBuffer;

/**
 * 老影公共串口
 * 烟度校准
 */
public class ExhOpaqueCalibrateLaoYing7004 extends IExhOpaqueCalibrate {


    public ExhOpaqueCalibrateLaoYing7004(Context context) {
        super(context);
    }


    @Override
    public void processDatas(byte[] datas) {
        // Replies of zero or one byte are ignored before the retry count or the timeout is
        // touched.
        if (datas.length <= 1) {
            return;
        }
        // Any reply resets retries and cancels pending MESSAGE_WAIT_RESPONSE, even when no command
        // is outstanding.
        retryTimes = 0;
        delayTaskHandler.removeMessages(MESSAGE_WAIT_RESPONSE);
        if (lastestSendCommand == null) {
            return;
        }
        // A busy reply ends the whole calibration through stopCalibrate instead of waiting for a
        // retry.
        if (responseStatusBusy(datas)) {
            Utils.showToast("设备繁忙，无法完成指令");
            stopCalibrate();
            return;
        }
        // 校验失败时去掉首尾多余的 '$'
        if (!getCRC(datas)) {
            // At most one '$' is removed. A leading one takes precedence, and a trailing one is
            // cut only when the first byte is something else. The trimmed frame is not rechecked
            // here.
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
        // Frames that still fail the checksum go on anyway; readRatioDatas and readDetectDatas
        // recheck and discard them.
        processResponse(checkCommandType(datas), datas);
    }

    /**
     * Command: 标定开始 -------------------------------------------------
     */
    @Override
    protected byte[] commandstart() {
        //LY|03|20|04|00|CRC
        byte commands[] = new byte[7];
        commands[0] = 'L';
        commands[1] = 'Y';
        commands[2] = 0x03;
        commands[3] = 0x20;
        commands[4] = 0x04;
        commands[5] = 0x00;
        // Checksum example: 0x03 + 0x20 + 0x04 + 0x00 = 0x27.
        commands[6] = getCRCbyte(commands);
        return commands;
    }

    @Override
    protected int getDataBufferLen() {
        return 60;
    }

    /**
     * Command: 读取系数 -------------------------------------------
     */
    @Override
    protected byte[] commandreadratio() {
        //检测系数
        byte commands[] = new byte[7];
        commands[0] = 'L';
        commands[1] = 'Y';
        commands[2] = 0x02;
        commands[3] = 0x15;
        commands[4] = 0x04;
        commands[5] = 0x00;
        commands[6] = getCRCbyte(commands);
        return commands;
    }

    @Override
    protected void readRatioDatas(byte[] datas) {
        // Short replies return before t_data_valid is set, and a checksum failure sets it false
        // and logs; either way t_ratio keeps its previous value.
        if (datas.length < 8) {
            return;
        }
        t_data_valid = getCRC(datas);
        if (!t_data_valid) {
            printBytes("bluetooth readDetectDatas unexpected(crc:" + t_data_valid + ")", datas);
            return;
        }
        // The coefficient is the little-endian float at bytes 21 to 24.
        t_ratio = byte2float(datas, 21);

    }

    /**
     * Command: 停止标定 ---------------------------------------------
     */
    @Override
    protected byte[] commandstop() {
        //老影停止标定
        byte commands[] = new byte[7];
        commands[0] = 'L';
        commands[1] = 'Y';
        commands[2] = 0x03;
        commands[3] = 0x21;
        commands[4] = 0x04;
        commands[5] = 0x00;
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
        byte[] ratioBytes = float2byte(ratio);
        commands[5] = ratioBytes[0];
        commands[6] = ratioBytes[1];
        commands[7] = ratioBytes[2];
        commands[8] = ratioBytes[3];
        // The checksum spans bytes 2 to 8, so it also covers the four ratio bytes.
        commands[9] = getCRCbyte(commands);
        return commands;
    }

    @Override
    protected byte[] commandReadData() {
        // 76 and 89 are the codes of 'L' and 'Y'; the final 0x17 equals 0x02 + 0x11 + 0x04 + 0x00,
        // the sum getCRCbyte would produce.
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

        // Running mean of every valid reading since the accumulators were reset: readings 1.0 then
        // 2.0 give 1.5.
        t_absorption_sum += t_absorption;
        readcnt++;
        absorption = t_absorption_sum / readcnt;

        // Equals standardabsoption * t_ratio / absorption; standard 2.0, mean 1.6 and t_ratio 1.0
        // give 1.25.
        ratio = standardabsoption / (absorption / t_ratio);

        // Ratios above 10, including the positive infinity a zero mean can produce, fall back to
        // 1; anything at or below 10 passes through.
        if (ratio > 10) {
            ratio = 1f;
        }
    }

    /**
     * Adds bytes from index 2 to the one before last in a byte, so the sum wraps modulo 256, and
     * compares it with the last byte. The 'L','Y' header is not covered, and frames of three bytes
     * or fewer fail.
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
     * Assembles an int little-endian from four bytes at index. Each mask strips the sign-extended
     * high bits a negative byte brings in before the next byte is ORed. Bytes 00 00 80 3F read as
     * 1.0f.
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

        // ByteBuffer writes big-endian by default, so reversing gives little-endian: 1.0f becomes
        // 00 00 80 3F, the order byte2float reads.
        ByteBuffer buf = ByteBuffer.allocate(4).putFloat(f);
        byte reservebt[] = buf.array();
        byte res[] = new byte[4];
        res[0] = reservebt[3];
        res[1] = reservebt[2];
        res[2] = reservebt[1];
        res[3] = reservebt[0];
        return res;
    }
}
