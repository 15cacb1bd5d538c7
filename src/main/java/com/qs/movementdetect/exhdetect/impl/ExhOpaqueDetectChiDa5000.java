/*
 * Talks to an opacity meter with two-byte commands: an opcode followed by a checksum that makes
 * both bytes sum to zero modulo 256. readDetectDatas checks a reply's last byte the same way. It
 * then takes absorption from bytes 3 and 4 in hundredths and speed from bytes 5 and 6, both
 * big-endian.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;

import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;

/**
 * @description : 奇达
 */

public class ExhOpaqueDetectChiDa5000 extends IExhOpaqueDetect {

    public ExhOpaqueDetectChiDa5000(Context context) {
        super(context);
    }

    @Override
    protected int getDataBufferLen() {
        return 10;
    }

    @Override
    protected boolean responseStatusBusy(byte[] datas) {
        // A reply whose first byte is 0x15 counts as busy.
        return datas[0] == 0x15;
    }

    @Override
    protected void readDetectDatas(byte[] datas) {
        // The checksum is tested before the length, so a reply shorter than 8 bytes is only logged
        // even when its checksum matches.
        t_data_valid = (datas[datas.length - 1] & 0xFF) == (getCRC(datas) & 0xFF);
        if (t_data_valid && datas.length >= 8) {
            // Bytes 0x01, 0x2C give 300, which becomes 3.00 after the division below.
            t_absorption = ((datas[3] << 8) | (datas[4] & 0xFF));
            t_speed = ((datas[5] << 8) | (datas[6] & 0xFF));
            //LSB 除以100获得烟度值
            t_absorption = t_absorption / 100.0f;
        } else {
            printBytes("bluetooth readDetectDatas unexpected(crc:" + t_data_valid + ")", datas);
        }
    }

    //检测命令
    @Override
    protected byte[] commandReadData() {
        byte[] commands = new byte[2];
        commands[0] = (byte) 0xA5;
        // 0xA5 gives checksum 0x5B, since 0xA5 + 0x5B = 0x100.
        commands[1] = getCRC(commands);
        return commands;
    }

    /**
     * Command: 清除峰值 ------------------------------------------------------------
     */
    @Override
    protected byte[] commandClearMax() {
        byte[] commands = new byte[2];
        commands[0] = (byte) 0xA7;
        commands[1] = getCRC(commands);
        return commands;
    }

    /**
     * Command: 读取峰值 ------------------------------------------------------------
     */
    @Override
    protected byte[] commandReadMax() {
        byte[] commands = new byte[2];
        commands[0] = (byte) 0xA6;
        commands[1] = getCRC(commands);
        return commands;
    }

    /**
     * Command: 标定 ------------------------------------------------------------------
     */
    @Override
    protected byte[] commandCalibrate() {
        byte[] commands = new byte[2];
        commands[0] = (byte) 0xA4;
        commands[1] = getCRC(commands);
        return commands;
    }

    /**
     * Returns the two's-complement negative of the sum of every byte but the last.
     */
    private byte getCRC(byte[] datas) {
        int sum = 0;
        for (int i = 0; i < datas.length - 1; i++) {
            sum += (datas[i] & 0xFF);
        }
        return (byte) ((~sum) + 0x01);
    }

}
