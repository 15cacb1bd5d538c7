/*
 * Serializable record of one picture: its own id, URL or file path, the owning did, two int codes
 * from the data dictionary with a free-text description, and bookkeeping fields for operator,
 * delete flag and dates. It only stores values; no method derives or checks anything.
 */
package com.qs.movementdetect.model;

import java.io.Serializable;

public class Picture implements Serializable {

	private int pictureid;
	private String pictureurl;

	private int picturetypecode;// 数据字典类别

	private int desccode;// 数据字典取值

	private String description;

	/**
	 * Typed as Object, so whatever value a caller or deserializer supplies is kept as is.
	 */
	private Object delflag;

	private int operatorid;
	private String updatedate;
	private String createdate;
	private int did;

	public Picture(){}

	/**
	 * Sets only did and the path; pictureid and the codes stay 0 and the strings null until their
	 * setters run.
	 */
	public Picture(int did, String filePath) {
		this.did = did;
		this.pictureurl = filePath;
	}
	
	public int getPictureid() {
		return pictureid;
	}
	public void setPictureid(int pictureid) {
		this.pictureid = pictureid;
	}
	public String getPictureurl() {
		return pictureurl;
	}
	public void setPictureurl(String pictureurl) {
		this.pictureurl = pictureurl;
	}

	public int getPicturetypecode() {
		return picturetypecode;
	}

	public void setPicturetypecode(int picturetypecode) {
		this.picturetypecode = picturetypecode;
	}

	public int getDesccode() {
		return desccode;
	}

	public void setDesccode(int desccode) {
		this.desccode = desccode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Object getDelflag() {
		return delflag;
	}

	public void setDelflag(Object delflag) {
		this.delflag = delflag;
	}

	public int getOperatorid() {
		return operatorid;
	}

	public void setOperatorid(int operatorid) {
		this.operatorid = operatorid;
	}

	public String getUpdatedate() {
		return updatedate;
	}

	public void setUpdatedate(String updatedate) {
		this.updatedate = updatedate;
	}

	public String getCreatedate() {
		return createdate;
	}

	public void setCreatedate(String createdate) {
		this.createdate = createdate;
	}

	public int getDid() {
		return did;
	}

	public void setDid(int did) {
		this.did = did;
	}
}
