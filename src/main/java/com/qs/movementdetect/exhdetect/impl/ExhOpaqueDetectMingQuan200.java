/*
 * Drives a device whose commands are two bytes: an opcode followed by a checksum from getCRC.
 * Calibrate, clear, read-max and reading each have their own opcode. Replies carry the same kind
 * of trailing checksum. readDetectDatas accepts a matching reply of at least 8 bytes and takes
 * absorption in hundredths and speed from big-endian byte pairs.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;

import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;

public class ExhOpaqueDetectMingQuan200 extends IExhOpaqueDetect {


    public ExhOpaqueDetectMingQuan200(Context context) {
        super(context);
    }

    @Override
    protected int getDataBufferLen() {
        return current_step == STEP_READ_MAX ? 8 : 10;
    }

    @Override
    protected byte[] commandCalibrate() {
        byte[] command = new byte[2];
        command[0] = (byte)0xA2;
        // The checksum slot is still zero and getCRC skips the last byte, so the result depends
        // only on the opcode.
        command[1] = getCRC(command);
        return command;
    }

    @Override
    protected byte[] commandClearMax() {//开始检测
        byte[] command = new byte[2];
        command[0] = (byte)0xA8;
        command[1] = getCRC(command);
        return command;
    }

    @Override
    protected byte[] commandReadMax() {
        byte[] command = new byte[2];
        command[0] = (byte)0xA9;
        command[1] = getCRC(command);
        return command;
    }

    @Override
    protected byte[] commandReadData() {
        byte[] command = new byte[2];
        command[0] = (byte)0xA6;
        command[1] = getCRC(command);
        return command;
    }

    @Override
    protected boolean responseStatusBusy(byte[] response) {
        // A reply whose first byte is 0x15 counts as busy.
        return response[0] == 0x15;
    }

    @Override
    protected void readDetectDatas(byte[] datas) {
        t_data_valid = (datas[datas.length - 1] & 0xFF) == (getCRC(datas) & 0xFF);
        if (t_data_valid && datas.length >= 8) {

            // Bytes 3-4 hold absorption in hundredths, high byte first: 0x01, 0x2C give 300, so
            // 3.00. Bytes 5-6 hold speed the same way, unscaled.
            t_absorption = (datas[3] << 8) | (datas[4] & 0xff);
            t_speed = datas[5] << 8 | (datas[6] & 0xff);
            t_absorption /= 100f;

        }else{
            this.printBytes("bluetooth readDetectDatas unexpected(crc:" + t_data_valid + ")", datas);
        }
    }

    private byte getCRC(byte[] iSource) {
        byte crc = 0;
        // Sums every byte but the last and returns the two's complement, so the whole frame sums
        // to zero mod 256. For opcode 0xA2 the checksum is 0x5E.
        for (int i = 0; i < iSource.length-1; i++) {
            crc += iSource[i]&0xff;
        }
        return (byte)(~crc+1);
    }
}
