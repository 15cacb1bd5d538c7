/*
 * Talks to a meter with three-byte commands and derives absorption from the transmittance the
 * meter reports. Replies are matched and classified by the command code in byte 1 of
 * lastestSendCommand, so a command must have been sent before a reply is parsed. readDetectDatas
 * then checks the trailing checksum and converts transmittance with a logarithmic formula.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;

import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;

/** 不透光度 
 * 南华-T6p
 * 以透光度来计算不透光度
 * */
public class ExhOpaqueDetectNanhuaT6P extends IExhOpaqueDetect{

    public ExhOpaqueDetectNanhuaT6P(Context context) {
		super(context);
	}
	
    @Override
	protected int getDataBufferLen() {
		// The reply to the STEP_READ_MAX max read is 6 bytes; every other reply is 8.
		return current_step==STEP_READ_MAX?6:8;
	}
    
    @Override
	protected boolean responseAckOK(byte[] bs) {
		// A reply is acknowledged when its first byte echoes the command code that was last sent.
		if(bs[0]==lastestSendCommand[1]) {
			return true;
		}
		return false;
	}
	
	@Override
	protected int checkCommandType(byte[] temp) {
		// Each comparison builds a fresh command array; none of these four builders has side
		// effects.
		if(lastestSendCommand[1]==commandCalibrate()[1]) {
			return COMMAND_TYPE_CALIBRATE;
		}else if(lastestSendCommand[1]==commandClearMax()[1]) {
			return COMMAND_TYPE_CLEARMAX;
		}else if(lastestSendCommand[1]==commandReadData()[1]) {
			return COMMAND_TYPE_READ_DATA;
		}else if(lastestSendCommand[1]==commandReadMax()[1]) {
			return COMMAND_TYPE_READMAX;
		}
		return COMMAND_TYPE_UNDIFINED;
	}

	@Override
	protected byte[] commandCalibrate() {
		byte[] temp=new byte[3];
		temp[0]=0x08;
		temp[1]=0x6c;
		temp[2]= getCRC(temp);
		return temp;
	}

	@Override
	protected byte[] commandClearMax() {
		byte[] temp=new byte[3];
		temp[0]=0x08;
		temp[1]=0x7a;
		temp[2]= getCRC(temp);
		return temp;
	}

	@Override
	protected byte[] commandReadMax() {
		byte[] temp=new byte[3];
		temp[0]=0x08;
		temp[1]=0x70;
		temp[2]= getCRC(temp);
		return temp;
	}

	@Override
	protected byte[] commandReadData() {
		byte[] temp=new byte[3];
		temp[0]=0x08;
		temp[1]=0x75;
		temp[2]= getCRC(temp);
		return temp;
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
		byte crc=getCRC(values);
		t_data_valid=(values[values.length-1]&0xFF)==(crc&0xFF);
		if(t_data_valid&&values.length>=3){
			//透光度=高八位 + 低八位   % 
			t_opacity=(values[1]<<8|values[2]&0xFF);
			// Example: bytes 1-2 of 0x00,0xFA give 250, so transmittance is 25 and absorption
			// below is -ln(0.75)/0.43, about 0.67.
			t_opacity=t_opacity/10;
			
			//不透光度=-ln(1-N/100)/0.43
			t_absorption=(float) (-Math.log(1-t_opacity/100f)/0.43f);
			
			// A transmittance above 100 makes the log argument negative and the result NaN, which
			// is stored as 0.
			if(Float.isNaN(t_absorption)||t_absorption==0) {
				t_absorption=0;
			}
			
		}else{
			printBytes("bluetooth readDetectDatas unexpected(crc:"+t_data_valid+")", values);
			Utils.showToast("CRC验证失败："+String.format("%02X", crc&0xFF));
		}
	}
	
	private byte getCRC(byte[] bytes) {
		int sum=0;
		for(int i =0;i<bytes.length-1;i++) {
			sum+=bytes[i]&0xFF;
		}
		return (byte) (~(sum)+1);
	}
}
