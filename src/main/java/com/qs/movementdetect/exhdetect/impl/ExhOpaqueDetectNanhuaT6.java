/*
 * Talks to a meter with two-byte commands, an opcode then a checksum, and parses replies whose
 * last byte carries the same checksum. readDetectDatas keeps a reply only when that checksum
 * matches, then reads big-endian absorption and rotation speed. The expected reply length follows
 * the current step.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;

import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;

/** 不透光度 
 * 南华-T6
 * */
public class ExhOpaqueDetectNanhuaT6 extends IExhOpaqueDetect{

    public ExhOpaqueDetectNanhuaT6(Context context) {
		super(context);
	}
	
    @Override
	protected int getDataBufferLen() {
		// The reply to the STEP_READ_MAX max read is 8 bytes; every other reply is 10.
		return current_step==STEP_READ_MAX?8:10;
	}
	
	@Override
	protected byte[] commandCalibrate() {
		byte[] temp=new byte[2];
		temp[0]=(byte) 0xA4;
		temp[1]= getCRC(temp);
		return temp;
	}


	@Override
	protected byte[] commandClearMax() {
		byte[] temp=new byte[2];
		temp[0]=(byte) 0xA7;
		temp[1]= getCRC(temp);
		return temp;
	}

	@Override
	protected byte[] commandReadMax() {
		byte[] temp=new byte[2];
		temp[0]=(byte) 0xA6;
		temp[1]= getCRC(temp);
		return temp;
	}

	@Override
	protected byte[] commandReadData() {
		byte[] temp=new byte[2];
		temp[0]=(byte) 0xA5;
		temp[1]= getCRC(temp);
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
		t_data_valid=(values[values.length-1]&0xFF)==(getCRC(values)&0xFF);
		// Eight bytes hold absorption and speed in bytes 3 to 6 for both reply lengths.
		if(t_data_valid&&values.length>=8){
			//不透光度=高八位 + 低八位   % 
			t_absorption=(values[3]<<8|values[4]&0xFF);
			
			//旋转速度=高八位 + 低八位   rpm 
			t_speed=(values[5]<<8|values[6]&0xFF);
			
			t_absorption=t_absorption/100;
		}else{
			printBytes("bluetooth readDetectDatas unexpected(crc:"+t_data_valid+")", values);
		}
	}
	
	private byte getCRC(byte[] bytes) {
		int sum=0;
		for(int i =0;i<bytes.length-1;i++) {
			sum+=bytes[i]&0xFF;
		}
		// Returns the two's complement of the byte sum, so the frame bytes plus the checksum total
		// 0 mod 256; opcode 0xA4 gets 0x5C.
		return (byte) (~(sum)+1);
	}
}
