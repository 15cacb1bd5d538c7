package com.qs.movementdetect.exhdetect.impl;

import android.content.Context;

import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;

/**SV5Y
 * */
public class ExhOpaqueDetectShengweiSV5Y extends IExhOpaqueDetect{

    public ExhOpaqueDetectShengweiSV5Y(Context context) {
		super(context);
	}
	
	private float maxVal=0;

	@Override
	protected int getDataBufferLen() {
		// Data frame is 9 bytes long.
		return 9;
	}
	
	@Override
	protected void resetData(){
		super.resetData();
		maxVal=0;
	}
	
	@Override
	protected boolean processResponse(int commandType,byte[] data) {
		// The clear-max reply is handled here without the base class: the step is marked
		// complete and measurement starts.
		if(commandType==COMMAND_TYPE_CLEARMAX) {
			step_operate_info="测量开始...";
			step_completed=true;
			return false;
		}else {
			return super.processResponse(commandType, data);
		}
	}
	
	@Override
	protected int checkCommandType(byte[] temp) {
		// The type comes from the first byte of the last command sent. Data and max reads share
		// 0xA6, so STEP_READ_MAX separates them.
		if(lastestSendCommand[0]==commandCalibrate()[0]) {
			return COMMAND_TYPE_CALIBRATE;
		}else if(lastestSendCommand[0]==commandReadData()[0]&&current_step!=STEP_READ_MAX) {
			return COMMAND_TYPE_READ_DATA;
		}else if(lastestSendCommand[0]==commandReadMax()[0]&&current_step==STEP_READ_MAX) {
			return COMMAND_TYPE_READMAX;
		}
		return COMMAND_TYPE_UNDIFINED;
	}
	
	@Override
	protected void processCalibrate(byte[] datas) {
		// Calibration counts only if the reply echoes 0xA2. Otherwise a toast is shown and
		// detection stops.
		if(datas.length>=2&&datas[0]==(byte) 0xA2) {
			super.processCalibrate(datas);
		}else {
			Utils.showToast("校准失败");
			notifyStopDetect();
		}
	}

	@Override
	protected byte[] commandCalibrate() {
		byte[] temp=new byte[2];
		temp[0]=(byte) 0xA2;
		// Checksum of the lone code byte: 0xA2 gives 0x5E and 0xA6 gives 0x5A.
		temp[1]= getCRC(temp);
		printBytes("ssssss", temp);
		return temp;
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
		byte[] temp=new byte[2];
		temp[0] = (byte) 0xA6;
		temp[1]= getCRC(temp);
		return temp;
	}

	@Override
	protected byte[] commandReadData() {
		byte[] temp=new byte[2];
		temp[0] = (byte) 0xA6;
		temp[1]= getCRC(temp);
		printBytes("ssssss", temp);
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
		if(t_data_valid&&values.length>=getDataBufferLen()){
			//不透光度=高八位 + 低八位   % 
			t_absorption=(values[3]<<8|values[4]&0xFF);
			
			//旋转速度=高八位 + 低八位   rpm 
			t_speed=(values[6]<<8|values[7]&0xFF);
			
			t_absorption=t_absorption/100;
			// Peak absorption since the last clear or result.
			maxVal=Math.max(t_absorption, maxVal);
		}else{
			printBytes("bluetooth readDetectDatas unexpected(crc:"+t_data_valid+")", values);
		}
	}
	
	@Override
	protected boolean skipStep(int step) {
		// STEP_DEVICE_READY is skipped for this meter.
		return step==STEP_DEVICE_READY;
	}
	
	@Override
	protected void updateResultData() {
		rotateSpeed=t_speed;
		temprature=t_temp;
		
		
		if(maxVal!=65535f) {
			// Running mean: detectCount is incremented before it divides, and a max of 65535 is
			// left out but still reported.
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
}
