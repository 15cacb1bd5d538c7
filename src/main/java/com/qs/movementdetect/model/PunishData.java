/*
 * Holds one penalty record for a did: issuing department, amount as text, penalty time, exemption
 * reason and attached pictures. setPunish_time widens a bare date to a full timestamp, and getPics
 * creates an empty list on first use, so it does not return null.
 */
package com.qs.movementdetect.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class PunishData {
	private int did;
	private String department;// 罚款机关
	private String amount;// 罚款金额
	private String punish_time;// 做出处罚的时间(格式如 yyyy-MM-dd HH:mm:ss)
	private String exempt_reason;
	
	/**
	 * WRITE_ONLY lets Jackson read pics from incoming JSON but leaves it out when writing JSON.
	 */
	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private ArrayList<Picture> pics;

	public String httpheader;
	
	public int getDid() {
		return did;
	}
	public void setDid(int did) {
		this.did = did;
	}
	public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public String getPunish_time() {
		return punish_time;
	}
	public String getExempt_reason() {
		return exempt_reason;
	}
	public void setExempt_reason(String exempt_reason) {
		this.exempt_reason = exempt_reason;
	}
	/**
	 * A ten-character value in yyyy-MM-dd form gets " 00:00:00" appended to match the full
	 * timestamp format; anything else, including null, is stored unchanged.
	 */
	public void setPunish_time(String punish_time) {
		if(punish_time!=null && punish_time.length()==10){
			this.punish_time= (punish_time+" 00:00:00");
		}else{
			this.punish_time=punish_time;
		}
	}
	public PunishData setPics(ArrayList<Picture> pics) {
		this.pics  = pics;
		return this;
	}

	public ArrayList<Picture> getPics() {
		if(this.pics==null){
			this.pics=new ArrayList<>();
		}
		return this.pics;
	}
}
