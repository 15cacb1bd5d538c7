/*
 * Runs an opacity-meter detection over a two-byte command protocol, on top of the base class's
 * step machine, which calls stepAction, doNextStep, checkCommandType and processResponse. At
 * STEP_DETECT_SLOW it first sends a start command; that reply sets simple_start and re-enters
 * stepAction. At STEP_DETECT_READY, the first clear-max reply sets simple_ready, which switches
 * the opcode that commandClearMax builds. Each valid reading becomes an absorption value, and the
 * highest one is kept in maxVal. updateResultData folds that peak into a running mean and then
 * zeroes it.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;

import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;

public class ExhOpaqueDetectTongChuang extends IExhOpaqueDetect {
    public ExhOpaqueDetectTongChuang(Context context) {super(context);}

    @Override
    protected void resetData() {
        super.resetData();
        maxVal = 0;
        simple_ready = false;
        simple_start = false;
    }

    @Override
    protected int getDataBufferLen() {
        return 8;
    }
    @Override
    protected void stepAction() {
        // Sends the start command once per cycle at STEP_DETECT_SLOW and waits for it. Its reply
        // sets simple_start and re-enters here, which then goes on to the base step.
        if (current_step == STEP_DETECT_SLOW && !simple_start) {
            sendCommand(commandSimpleStart());
            return;
        }
        super.stepAction();
    }
    @Override
    protected void doNextStep() {
        // Clearing the flag at STEP_DEVICE_READY lets the next pass through STEP_DETECT_SLOW send
        // the start command again.
        if (current_step == STEP_DEVICE_READY) {
            simple_start = false;
        }
        super.doNextStep();
    }
    @Override
    protected int checkCommandType(byte[] data) {
        // The type comes from the opcode of the last command sent, not from the reply. Calling
        // commandClearMax here to compare opcodes also zeroes maxVal, and its opcode depends on
        // the current simple_ready.
        if (lastestSendCommand[0] == commandReadData()[0]) {
            return current_step == STEP_READ_MAX ? COMMAND_TYPE_READMAX : COMMAND_TYPE_READ_DATA;
        } else if (lastestSendCommand[0] == commandSimpleStart()[0]) {
            return COMMAND_TYPE_SIMPLE_START;
        } else if (lastestSendCommand[0] == commandCalibrate()[0]) {
            return COMMAND_TYPE_CALIBRATE;
        } else if (lastestSendCommand[0] == commandClearMax()[0]) {
            return COMMAND_TYPE_CLEARMAX;
        } else {
            return COMMAND_TYPE_UNDIFINED;
        }
    }
    @Override
    protected boolean processResponse(int commandType, byte[] readBuf) {
        if (commandType == COMMAND_TYPE_SIMPLE_START) {
            simple_start = true;
            stepAction();
            return true;
        } else if (commandType == COMMAND_TYPE_CLEARMAX) {
            // At STEP_DETECT_READY the first clear-max reply only sets simple_ready and skips the
            // base handling. Later replies go through super.
            if (current_step == STEP_DETECT_READY) {
                if (!simple_ready) {
                    simple_start = false;
                    simple_ready = true;
                    return false;
                }
            }
        }
        return super.processResponse(commandType, readBuf);
    }
    @Override
    protected void notifyStopDetect() {
        // simple_ready is cleared before commandClearMax builds its bytes, so the stop sends the
        // not-ready opcode. The pending wait-response message and the last command are then
        // dropped.
        simple_ready = false;
        sendCommand(commandClearMax());
        delayTaskHandler.removeMessages(MESSAGE_WAIT_RESPONSE);
        lastestSendCommand = null;
        super.notifyStopDetect();
    }

    protected byte[] commandSimpleStart() {
        // Every command is an opcode byte followed by getCRC over it. For 't' (0x74), the check
        // byte is 0x8C, which makes the two bytes sum to 0 mod 256.
        byte[] finalBytes = new byte[2];
        finalBytes[0] = 't';
        finalBytes[1] = getCRC(finalBytes);
        return finalBytes;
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
        maxVal = 0;
        byte[] finalBytes = new byte[2];
        // simple_ready is true only between the first clear-max reply at STEP_DETECT_READY and the
        // next commandReadMax or stop.
        finalBytes[0] = (byte) (simple_ready ? 0x61 : 0x71);
        finalBytes[1] = getCRC(finalBytes);
        return finalBytes;
    }
    @Override
    protected byte[] commandReadMax() {
        // Resets the handshake, so the next clear-max uses the not-ready opcode again.
        simple_ready = false;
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
    protected void readDetectDatas(byte[] readBuf) {
        // The last byte must equal the checksum of all earlier bytes. Bytes 1 and 2 form opacity
        // in tenths of a percent. For example, 0x01,0xF4 gives 500, which is 50.0%, and
        // -ln(0.5)/0.43 gives about 1.61. Opacity above 100% gives NaN, which is forced to 0.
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
        // Post-increment gives a running mean. With a mean of 1.0 over 2 runs and a peak of 1.6,
        // the new mean is (2.0+1.6)/3 = 1.2. A peak of 65535 is reported but not averaged.
        rotateSpeed = t_speed;
        temprature = t_temp;
        if (maxVal != 65535) {
            this.absorption = (this.absorption * detectCount++ + maxVal) / detectCount;
        }
        mListener.onExhDataResult(detectCount, maxVal, t_speed);
        maxVal = 0;
    }

    /**
     * Sums every byte except the last slot and returns the two's complement of that sum's low
     * byte.
     */
    private byte getCRC(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i] & 0xff;
        }
        return (byte) ((~sum + 1) & 0xff);
    }

    /**
     * The peak absorption of the current cycle, zeroed by resetData, commandClearMax and
     * updateResultData.
     */
    private float maxVal = 0;
    private boolean simple_ready = false;
    private boolean simple_start = false;
    private static final int COMMAND_TYPE_SIMPLE_START = -100;
}
