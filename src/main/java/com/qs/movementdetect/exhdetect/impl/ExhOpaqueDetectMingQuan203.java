package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;

import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;

/** 不透光度 
 * 明泉
 * */
public class ExhOpaqueDetectMingQuan203 extends IExhOpaqueDetect{

    /**
     * Driver for the MingQuan 203 opacity meter, which uses 4-byte frames: start byte, command
     * code, a zero byte and a checksum.
     */
    public ExhOpaqueDetectMingQuan203(Context context) {
		super(context);
	}
	
	private float maxVal=0;

	/**
	 * True until the first calibrate command is built. The first calibrate sends the zero command
	 * and every later one sends the span command; resetData restores the zero step.
	 */
	private boolean isZeroCalibrate=true;
	
	@Override
	protected void resetData(){
		super.resetData();
		maxVal=0;
		isZeroCalibrate=true;
	}
	
	@Override
	protected boolean responseAckOK(byte[] bs) {
		// A reply is an ack only if it is longer than 3 bytes and echoes the command code in byte
		// 1.
		if(bs.length>3&&bs[1]==lastestSendCommand[1]) {
			return true;
		}
		return false;
	}

	@Override
	protected int getDataBufferLen() {
		return 14;
	}

	@Override
	protected int checkCommandType(byte[] temp) {
		if(temp[1]==commandCalibrate()[1]) {
			return COMMAND_TYPE_CALIBRATE;
		}else if(temp[1]==commandReadData()[1]) {
			// Data and max reads share one command, so STEP_READ_MAX decides whether the reply
			// counts as a max read or a live reading.
			return current_step==STEP_READ_MAX?COMMAND_TYPE_READMAX:COMMAND_TYPE_READ_DATA;
		} 
		return COMMAND_TYPE_UNDIFINED;
	}

	@Override
	protected byte[] commandCalibrate() {
		// Building this command clears the zero flag, so any call made just to compare codes also
		// advances it to span.
		byte[] temp=new byte[4];
		// 第一次为零点校准，之后为满度校准
		if(isZeroCalibrate) {
			temp[0]=0x21;
			temp[1]=0x38;
			temp[2]=0x00;
			// Checksum example: 0x21 + 0x38 = 0x59, and its two's complement is 0xA7.
			temp[3]=(byte) 0xA7;
			isZeroCalibrate=false;
		}else {
			temp[0]=0x21;
			temp[1]=0x39;
			temp[2]=0x00;
			temp[3]=(byte) 0xA6;
		}
		return temp;
	}
	
	@Override
	protected void sendCommand(byte[] datas){
		if(datas==null) {
			return;
		}
		lastestSendCommand=datas;
		if(mListener!=null) {
			mListener.onExhSendCommand(datas);
		}
		// In the calibrate step, once the zero flag is cleared, MESSAGE_WAIT_RESPONSE fires after
		// 1.2 s and retries restart from 0. Every other send waits 10 s.
		if(current_step==STEP_DEVICE_CALIBRATE&&!isZeroCalibrate) {
			retryTimes=0;
			delayTaskHandler.sendEmptyMessageDelayed(MESSAGE_WAIT_RESPONSE, 1200);
		}else {
			delayTaskHandler.sendEmptyMessageDelayed(MESSAGE_WAIT_RESPONSE, TIMEOUT_WAIT_RESPONSE);
		}
	}


	@Override
	protected byte[] commandClearMax() {
		// The device has no clear command. The max is cleared locally and MESSAGE_NEXT_STEP is
		// posted directly; in STEP_DETECT_READY it carries step_duration. The null return makes
		// sendCommand send nothing.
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
		return new byte[] {0x21,0x33,0x00,(byte) 0xAC};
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
			t_opacity=(values[4]<<8|values[3]&0xFF);
			//不透光度=高八位 + 低八位   % 
			t_absorption=(values[8]<<8|values[7]&0xFF);
			t_absorption=t_absorption/100;
			t_opacity=t_opacity/100;
			
			// Peak absorption since the last clear or result.
			maxVal=Math.max(t_absorption, maxVal);
		}else{
			printBytes("bluetooth readDetectDatas unexpected(crc:"+t_data_valid+")", values);
		}
	}
	
	@Override
	protected void updateResultData() {
		rotateSpeed=t_speed;
		temprature=t_temp;
		
		
		// A max of 65535 is left out of the mean but is still reported.
		if(maxVal!=65535f) {
			// detectCount++ is evaluated before the divisor is read, so this is a running mean.
			// For example, a mean of 2 over 1 sample plus a max of 4 gives (2*1+4)/2 = 3.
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
		// Two's complement of the low byte of the sum of every byte except the last, so a good
		// frame sums to 0 mod 256.
		return (byte) (~(sum&0xFF)+1);
	}
}
