/*
 * Drives an opacity meter with four-byte frames: two fixed bytes, a command byte and a negated-sum
 * checksum. The meter goes through calibrate, configure, sampling-start and read steps. A
 * calibrate reply sets flb_calibrated and goes on to the base class, and processCalibrate answers
 * an acknowledgement by sending the config frame. The config reply and the clear-max reply each
 * mark their step complete. Each read-data reply raises the peak held in maxVal, and
 * updateResultData folds that peak into the absorption mean and resets it. resetStep clears both
 * flags, so the next run starts with the real calibrate frame.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;

import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;

/**
 * @description : 非凌博 100
 */

public class ExhOpaqueDetectFLB100 extends IExhOpaqueDetect {


    /**
     * Extra command types returned by checkCommandType and consumed in processResponse without
     * reaching the base class.
     */
    protected final static int COMMAND_TYPE_FLB_CONFIG = 200;//FLB 配置
    protected final static int COMMAND_TYPE_FLB_STOP = 201;//FLB 停止


    /**
     * Once set, commandCalibrate sends the config frame instead, and calibrate replies are no
     * longer typed COMMAND_TYPE_CALIBRATE.
     */
    private boolean flb_calibrated = false;//是否成功校准
    /**
     * Set when a stop reply arrives; cleared by resetStep and on STEP_DEVICE_READY.
     */
    private boolean flb_stoped = false;//是否已停止

    public ExhOpaqueDetectFLB100(Context context) {
        super(context);


    }


    @Override
    protected int getDataBufferLen() {
        // readDetectDatas uses this as its minimum, so read replies shorter than 13 bytes are only
        // logged.
        return 13;
    }


    @Override
    protected boolean responseAckOK(byte[] datas) {
        // A reply starting with 0x06 counts as acknowledged.
        return datas[0] == 0x06;
    }


    @Override
    protected void resetStep() {
        super.resetStep();
        // Clearing flb_calibrated makes commandCalibrate send the real calibrate frame again.
        flb_calibrated = false;
        flb_stoped = false;
    }


    @Override
    protected void doNextStep() {
        // The base step logic runs first, so values set in the switch below replace whatever it
        // set.
        super.doNextStep();

        switch (current_step) {
            case STEP_DEVICE_READY:
                // STEP_DEVICE_READY clears flb_stoped and shows the start prompt. The calibrate
                // step gets a step_duration of 0.
                flb_stoped = false;
                step_operate_info = "请求开始测量...";
                mListener.onExhOperateChange(step_operate_info, 0);
                break;
            case STEP_DEVICE_CALIBRATE:
                step_duration = 0;
                break;
        }
    }


    @Override
    protected boolean processResponse(int command_type, byte[] datas) {
        // A calibrate reply breaks so the base class also handles it. Config, stop and clear-max
        // replies return false without reaching the base class.
        switch (command_type) {
            case COMMAND_TYPE_CALIBRATE:
                flb_calibrated = true;
                break;
            case COMMAND_TYPE_FLB_CONFIG:
                step_completed = true;//不走底层
                return false;
            case COMMAND_TYPE_FLB_STOP:
                flb_stoped = true;//不走底层
                return false;
            case COMMAND_TYPE_CLEARMAX:
                step_operate_info = "测量开始...";
                step_completed = true;//不走底层
                return false;
        }
        return super.processResponse(command_type, datas);
    }


    @Override
    protected int checkCommandType(byte[] datas) {
        // Types are told apart by byte 2 of the last command sent. Read-data and read-max frames
        // are identical, so only STEP_READ_MAX separates them.
        if (lastestSendCommand[2] == commandCalibrate()[2] && !flb_calibrated) {
            return COMMAND_TYPE_CALIBRATE;
        }
        if (lastestSendCommand[2] == commandClearMax()[2]) {
            return COMMAND_TYPE_CLEARMAX;
        }
        if (lastestSendCommand[2] == commandReadData()[2] && current_step != STEP_READ_MAX) {
            return COMMAND_TYPE_READ_DATA;
        }
        if (lastestSendCommand[2] == commandReadMax()[2] && current_step == STEP_READ_MAX) {
            return COMMAND_TYPE_READMAX;
        }

        if (lastestSendCommand[2] == commandFlbConfig()[2]) {
            return COMMAND_TYPE_FLB_CONFIG;
        }
        if (lastestSendCommand[2] == commandFlbStop()[2]) {
            return COMMAND_TYPE_FLB_STOP;
        }

        return COMMAND_TYPE_UNDIFINED;
    }


    @Override
    protected void processCalibrate(byte[] datas) {
        // The reply must be at least four bytes with 0x06 first; anything else shows a failure
        // toast and stops detection.
        if (!(datas.length >= 4 && datas[0] == 0x06)) {
            //校验失败
            Utils.showToast("校准失败");
            notifyStopDetect();
            return;
        }
        // Once this is the last command sent, its reply is typed COMMAND_TYPE_FLB_CONFIG and
        // processResponse completes the step.
        sendCommand(commandFlbConfig());

    }


    /**
     * Command: 标定 ------------------------------------------------------------------
     */
    @Override
    protected byte[] commandCalibrate() {
        if (flb_calibrated) {
            return commandFlbConfig();
        }

        byte[] commands = new byte[4];
        commands[0] = (byte) 0x02;
        commands[1] = (byte) 0x04;
        commands[2] = (byte) 0x05;
        // 0x02 + 0x04 + 0x05 = 0x0B, negated to checksum 0xF5.
        commands[3] = getCRC(commands);
        return commands;
    }


    /**
     * Command: 清除峰值 ------------------------------------------------------------
     */
    @Override
    protected byte[] commandClearMax() {
        //开始采样
        byte[] commands = new byte[4];
        commands[0] = (byte) 0x02;
        commands[1] = (byte) 0x04;
        commands[2] = (byte) 0x0A;
        // 0x02 + 0x04 + 0x0A = 0x10, negated to checksum 0xF0.
        commands[3] = getCRC(commands);
        return commands;
    }

    /**
     * Command: 读取峰值 ------------------------------------------------------------
     */
    @Override
    protected byte[] commandReadMax() {
        //读取最大值
        byte[] commands = new byte[4];
        commands[0] = 0x02;
        commands[1] = 0x04;
        commands[2] = 0x02;
        commands[3] = getCRC(commands);
        return commands;
    }

    @Override
    protected byte[] commandReadData() {
        byte[] commands = new byte[4];
        commands[0] = 0x02;
        commands[1] = 0x04;
        commands[2] = 0x02;
        commands[3] = getCRC(commands);
        return commands;
    }


    @Override
    protected void readDetectDatas(byte[] datas) {
        // The checksum covers every byte but the last and is tested before the length.
        t_data_valid = (datas[datas.length - 1] & 0xFF) == (getCRC(datas) & 0xFF);
        if (t_data_valid && datas.length >= getDataBufferLen()) {
            // Absorption comes big-endian from bytes 3 and 4 in hundredths, speed from bytes 10
            // and 11; 0x00, 0xFA give 250, i.e. 2.50.
            t_absorption = ((datas[3] << 8) | (datas[4] & 0xFF));
            t_speed = ((datas[10] << 8) | (datas[11] & 0xFF));
            //LSB 除以100获得烟度值
            t_absorption = t_absorption / 100.0f;
            // maxVal starts at 0 and only rises, so it holds the largest reading since
            // updateResultData last reset it.
            maxVal = Math.max(t_absorption, maxVal);
        } else {
            printBytes("bluetooth readDetectDatas unexpected(crc:" + t_data_valid + ")", datas);
        }
    }

    @Override
    protected void updateResultData() {
        rotateSpeed = t_speed;
        temprature = t_temp;
        // Incremental mean: the old mean times the old count plus the peak, divided by the count
        // after the post-increment. Mean 2.0 over one reading with peak 4.0 gives 3.0. When maxVal
        // equals 0xFFFF, neither absorption nor detectCount changes.
        absorption = maxVal != 0xFFFF ? (absorption * (detectCount++) + maxVal) / detectCount : absorption;
        // The listener receives this window's peak, not the running mean.
        mListener.onExhDataResult(detectCount, maxVal, t_speed);
        //复位最大值
        maxVal = 0;
    }

    /**
     * Config frame with command byte 0x06; commandCalibrate also returns it once flb_calibrated is
     * set.
     */
    protected byte[] commandFlbConfig() {
        //开始采样
        byte[] commands = new byte[4];
        commands[0] = 0x02;
        commands[1] = 0x04;
        commands[2] = 0x06;
        commands[3] = getCRC(commands);
        return commands;
    }

    /**
     * Stop frame with command byte 0x09; its reply sets flb_stoped.
     */
    protected byte[] commandFlbStop() {
        //恢复手动模式
        byte[] commands = new byte[4];
        commands[0] = 0x02;
        commands[1] = 0x04;
        commands[2] = 0x09;
        commands[3] = getCRC(commands);
        return commands;
    }

    private float maxVal = 0;//峰值暂记

    /**
     * 计算校验码
     * 累加和取反加一
     */
    private byte getCRC(byte[] datas) {
        // Sums every byte but the last and returns the two's-complement negative, so a valid frame
        // totals zero modulo 256.
        int sum = 0;
        for (int i = 0; i < datas.length - 1; i++) {
            sum += (datas[i] & 0xFF);
        }
        return (byte) ((~sum) + 0x01);//取反+1
    }

}
