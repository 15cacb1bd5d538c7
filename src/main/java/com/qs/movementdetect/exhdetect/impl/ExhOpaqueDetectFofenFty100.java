/*
 * Drives an opacity detector over a byte protocol by overriding hooks of IExhOpaqueDetect. Each
 * command is a 7-byte frame: three header bytes, a length byte, a command pair whose second byte
 * (index 5) identifies the command, and a trailing checksum. Replies are matched to the last sent
 * frame by that command byte. Each data reply is turned into an absorption value. readDetectDatas
 * keeps the round's largest value in maxVal, and updateResultData folds that peak into the running
 * mean.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;

import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;

/**
 * 福分 FTY-100 采取蓝牙连接方式
 */
public class ExhOpaqueDetectFofenFty100 extends IExhOpaqueDetect {

    /**
     * Largest absorption seen since the last updateResultData or resetStep; both set it back to 0.
     */
    private float maxVal = 0;

    public ExhOpaqueDetectFofenFty100(Context context) {
        super(context);
    }

    @Override
    protected void resetStep() {
        super.resetStep();
        // Clears the peak so a restarted run does not inherit the previous round's maximum.
        maxVal = 0;
    }

    @Override
    protected int getDataBufferLen() {
        switch (current_step) {
            default:
                return 10;
        }
    }

    @Override
    protected boolean responseStatusBusy(byte[] datas) {
        // A reply shorter than 3 bytes, or one carrying 0xff in byte 2, counts as busy.
        return datas.length < 3 || datas[2] == (byte) 0xff;
    }

    @Override
    protected boolean responseAckOK(byte[] datas) {
        // Byte 2 must echo the command byte of the last sent frame, e.g. 0x05 after calibrate or
        // 0x02 after a read.
        return datas.length > 3 && datas[2] == lastestSendCommand[5];
    }

    @Override
    protected int checkCommandType(byte[] datas) {
        // Read-data and read-max send the same frame (command byte 0x02), so current_step decides
        // which of the two a reply answers.
        if (lastestSendCommand[5] == commandCalibrate()[5]) {
            return COMMAND_TYPE_CALIBRATE;
        } else if (lastestSendCommand[5] == commandReadData()[5] && current_step != STEP_READ_MAX) {
            return COMMAND_TYPE_READ_DATA;
        } else if (lastestSendCommand[5] == commandReadMax()[5] && current_step == STEP_READ_MAX) {
            return COMMAND_TYPE_READMAX;
        }
        return COMMAND_TYPE_UNDIFINED;
    }

    @Override
    protected void processCalibrate(byte[] datas) {
        // Without a valid ack the run is stopped instead of being treated as calibrated.
        if (datas.length >= 4 && responseAckOK(datas)) {
            super.processCalibrate(datas);
        } else {
            Utils.showToast("");
            notifyStopDetect();
        }
    }

    @Override
    public byte[] commandCalibrate() {
        byte cmds[] = new byte[7];
        cmds[0] = 0x66;//帧头 0x66
        cmds[1] = 0x74;//帧头 0x74
        cmds[2] = 0x79;//帧头 0x79
        cmds[3] = 0x01;//数据帧长 0x01
        cmds[4] = 0x02;//指令集命令
        cmds[5] = 0x05;//指令集命令 开始校准
        cmds[6] = getCRC(cmds);
        return cmds;
    }

    @Override
    protected byte[] commandClearMax() {
        return null;
    }

    @Override
    protected byte[] commandReadMax() {
        return commandReadData();
    }

    @Override
    protected byte[] commandReadData() {
        byte cmds[] = new byte[7];
        cmds[0] = 0x66;//帧头 0x66
        cmds[1] = 0x74;//帧头 0x74
        cmds[2] = 0x79;//帧头 0x79
        cmds[3] = 0x01;//数据帧长 0x01
        cmds[4] = 0x02;//指令集命令
        cmds[5] = 0x02;//指令集命令 读数据
        cmds[6] = getCRC(cmds);
        return cmds;
    }

    @Override
    protected boolean skipStep(int checkStep) {
        // The device-ready step is always skipped for this device.
        return checkStep == STEP_DEVICE_READY;
    }

    @Override
    protected void readDetectDatas(byte[] datas) {
        // The checksum here covers bytes 1 to second-to-last, unlike outgoing frames, which are
        // summed from byte 0.
        t_data_valid = (((int) datas[datas.length - 1]) & 0XFF) == (((int) getCRC(datas, 1)) & 0XFF);
        if (!t_data_valid || datas.length < getDataBufferLen()) {
            printBytes("bluetooth readDetectDatas unexpected(crc:" + t_data_valid + ")", datas);
            return;
        }
        // Bytes 3-4 and 7-8 each form a 16-bit value with the first byte as the high byte.
        t_absorption = (datas[3] << 8) | (datas[4] & 0xFF);
        t_speed = (datas[7] << 8) | (datas[8] & 0xFF);
        // The raw value is scaled to a fraction and converted logarithmically, e.g. 500 →
        // 500/10/100 = 0.5 → -ln(0.5)/0.43 ≈ 1.61.
        t_absorption = (float) (-Math.log((1 - t_absorption / 10f / 100)) / 0.43f);
        maxVal = Math.max(t_absorption, maxVal);
    }

    @Override
    protected void updateResultData() {
        rotateSpeed = t_speed;
        temprature = t_temp;
        if (maxVal != 0xFFFF)
            absorption = (absorption * (detectCount++) + maxVal) / detectCount;
        maxVal = 0;
    }

    private byte getCRC(byte[] datas){
        return getCRC(datas,0);
    }

    private byte getCRC(byte[] datas,int offset){
        int sum = 0;
        for (int i = offset; i < datas.length - 1; i++) {
            sum += (((int) datas[i]) & 0xFF);
        }
        // Two's-complement of the byte sum, e.g. calibrate 0x66+0x74+0x79+0x01+0x02+0x05 = 347,
        // 347 % 256 = 91, 256−91 = 165 (0xA5); a sum divisible by 256 gives 0x100, which casts to
        // 0.
        return (byte) (0x100 - (sum % 0x100));
    }
}
