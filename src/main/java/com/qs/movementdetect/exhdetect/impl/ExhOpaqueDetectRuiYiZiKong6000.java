/*
 * Talks to a meter that reports both transmittance and absorption in one 29-byte reply to a
 * four-byte read command. readDetectDatas checks the trailing checksum, decodes both values and
 * keeps the peak absorption in maxVal. updateResultData folds that peak into a running average and
 * reports it. The meter has no clear command, so commandClearMax clears maxVal locally and
 * advances the step itself.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;

import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;

/**6000 只有仪表测量
 * */
public class ExhOpaqueDetectRuiYiZiKong6000 extends IExhOpaqueDetect{

    private final static int COMMAND_TYPE_SIMPLE_START=-100;
    
    public ExhOpaqueDetectRuiYiZiKong6000(Context context) {
		super(context);
	}
	
	/**
	 * Peak absorption since the last clear, result update or reset; because it starts at 0, a
	 * negative reading never becomes the peak.
	 */
	private float maxVal=0;

	@Override
	protected void resetData(){
		super.resetData();
		maxVal=0;
	}
	
	protected int getDataBufferLen() {
		return 29;
	}

	@Override
	protected int checkCommandType(byte[] temp) {
		// The reply's function code in byte 2 picks the type. Data and max reads share 0x03, so
		// STEP_READ_MAX decides between them.
		if(temp[2]==commandReadData()[2]) {
			return current_step==STEP_READ_MAX?COMMAND_TYPE_READMAX:COMMAND_TYPE_READ_DATA;
		}else if(temp[2]==commandCalibrate()[2]) {
			return COMMAND_TYPE_CALIBRATE;
		}
		// commandClearMax is not compared here, because calling it would clear maxVal and post
		// MESSAGE_NEXT_STEP.
		return COMMAND_TYPE_UNDIFINED;
	}

	@Override
	protected byte[] commandCalibrate() {
		byte[] temp=new byte[4];
		temp[0]=0x11;
		temp[1]=0x01;
		temp[2]=0x05;
		temp[3]= getCRC(temp);
		return temp;
	}

	@Override
	protected byte[] commandClearMax() {	
		// This meter has no clear command. The max is cleared locally and MESSAGE_NEXT_STEP is
		// posted directly; a null return sends nothing.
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
		byte[] temp=new byte[4];
		temp[0]=0x11;
		temp[1]=0x01;
		temp[2]=0x03;
		temp[3]= getCRC(temp);
		return temp;
	}

	@Override
	protected void readDetectDatas(byte[] values) {
		byte crc=getCRC(values);
		t_data_valid=(values[values.length-1]&0xFF)==(crc&0xFF);
		if(t_data_valid&&values.length>=3){
			
			//不透光度=高八位 + 低八位   % 
			t_absorption=(values[9]<<8|values[10]&0xFF);
			t_absorption=t_absorption/100;
			
			//透光度=高八位 + 低八位  
			t_opacity=(values[3]<<8|values[4]&0xFF);
			t_opacity=t_opacity/10;
			
			maxVal=Math.max(t_absorption, maxVal);
		}else{
			printBytes("bluetooth readDetectDatas unexpected(crc:"+t_data_valid+")", values);
			Utils.showToast("CRC验证失败："+String.format("%02X", crc&0xFF));
		}
	}
	
	@Override
	protected void updateResultData() {
		rotateSpeed=t_speed;
		temprature=t_temp;
		
		if(maxVal!=65535f) {
			// Running mean: with absorption 2 over 1 detection and maxVal 4, detectCount becomes 2
			// and absorption becomes (2*1+4)/2 = 3. A maxVal of exactly 65535 skips the update but
			// is still reported.
			absorption=(absorption*(detectCount++)+maxVal)/detectCount;
		}
		mListener.onExhDataResult(detectCount, maxVal,t_speed);
		
		// Zeroing makes the next detection window's peak start from scratch.
		maxVal=0;
	}
	
	private byte getCRC(byte[] bytes) {
		int sum=0;
		for(int i =0;i<bytes.length-1;i++) {
			sum+=bytes[i]&0xFF;
		}
		return (byte) (~sum+1);
	}
}
