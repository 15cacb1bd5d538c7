/*
 * Talks to a meter that answers a fixed six-byte read command with a 28-byte frame holding
 * little-endian transmittance and absorption. readDetectDatas checks the trailing checksum and
 * keeps the peak absorption in maxVal, and updateResultData folds that peak into a running average
 * after each window. The clear step never reaches the device: commandClearMax resets maxVal, posts
 * MESSAGE_NEXT_STEP and returns null, which sendCommand drops. Reply matching reads
 * lastestSendCommand, so a command must have been sent first.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;

import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;

public class ExhOpaqueDetectShengweiSV5YX extends IExhOpaqueDetect{

    public ExhOpaqueDetectShengweiSV5YX(Context context) {
		super(context);
	}
	
	private float maxVal=0;

	@Override
	protected void resetData(){
		super.resetData();
		maxVal=0;
	}
	
	@Override
	protected boolean responseAckOK(byte[] bs) {
		// Replies must be longer than 3 bytes and echo byte 2 of the last command, which is 0x11
		// for the read command.
		if(bs.length>3&&bs[2]==lastestSendCommand[2]) {
			return true;
		}
		return false;
	}
	
	@Override
	protected int checkCommandType(byte[] temp) {
		// Only the read command is classified, as max in STEP_READ_MAX and live otherwise. Every
		// other command yields COMMAND_TYPE_UNDIFINED.
		if(lastestSendCommand[2]==commandReadData()[2]) {
			return current_step==STEP_READ_MAX?COMMAND_TYPE_READMAX:COMMAND_TYPE_READ_DATA;
		}
		return COMMAND_TYPE_UNDIFINED;
	}
	
	@Override
	protected void processCalibrate(byte[] datas) {
		// The base calibration runs only when the sixth reply byte is 42; anything else shows a
		// toast and stops detection.
		if(datas.length>=2&&datas[5]==42) {
			super.processCalibrate(datas);
		}else {
			Utils.showToast("校准失败");
			notifyStopDetect();
		}
	}
	
	@Override
	protected void sendCommand(byte[] datas){
		// Returning here keeps the null from commandClearMax away from the base sendCommand.
		if(datas==null) {
			return;
		}
		super.sendCommand(datas);
	}

	@Override
	protected byte[] commandClearMax() {
		// There is no device clear. The max is cleared locally and MESSAGE_NEXT_STEP is posted
		// directly, with step_duration in STEP_DETECT_READY.
		maxVal=0;
		if(current_step==STEP_DETECT_READY) {
			delayTaskHandler.sendMessage(delayTaskHandler.obtainMessage(MESSAGE_NEXT_STEP, step_duration, 0));
		}else {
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
		// The last byte is the checksum getCRC would give: 0x10+0x03+0x11 = 0x24, and 0x100-0x24 =
		// 0xDC.
		return new byte[] {0x10,0x3,0x11,0x00,0x00,(byte) 0xdc};
	}
	
	@Override
	protected boolean responseStatusBusy(byte[] bytes) {
		if(bytes[0]==0x15) {
			return true;
		}
		return false;
	}

	@Override
	protected void readDetectDatas(byte[] values) {
		t_data_valid=(values[values.length-1]&0xFF)==(getCRC(values)&0xFF);
		if(t_data_valid&&values.length>=getDataBufferLen()){
			//透光度=高八位 + 低八位   % 
			t_opacity=(values[20]<<8|values[19]&0xFF);
			//不透光度=高八位 + 低八位   % 
			t_absorption=(values[22]<<8|values[21]&0xFF);
			// Example: bytes 21-22 of 0x2C,0x01 give 300, stored as 3; transmittance uses bytes
			// 19-20 the same way but divides by 10.
			t_absorption=t_absorption/100;
			t_opacity=t_opacity/10;
			
			maxVal=Math.max(t_absorption, maxVal);
		}else{
			printBytes("bluetooth readDetectDatas unexpected(crc:"+t_data_valid+")", values);
		}
	}
	
	@Override
	protected void updateResultData() {
		rotateSpeed=t_speed;
		temprature=t_temp;
		
		
		if(maxVal!=65535f) {
			absorption=(absorption*(detectCount++)+maxVal)/detectCount;
		}
		mListener.onExhDataResult(detectCount, maxVal,t_speed);
		
		maxVal=0;
	}
	
	private byte getCRC(byte[] bytes) {
		int sum=0;
		for(int i =0;i<bytes.length-1;i++) {
			sum+=bytes[i]&0xFF;
		}
		return (byte) (~(sum&0xFF)+1);
	}

	@Override
	protected byte[] commandCalibrate() {
		return new byte[] {0x32};
	}

	@Override
	protected int getDataBufferLen() {
		return 28;
	}
	
	@Override
	protected boolean skipStep(int step) {
		// The calibrate step is skipped for this meter.
		return step==STEP_DEVICE_CALIBRATE;
	}
}
