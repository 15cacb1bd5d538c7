/*
 * Describes one picture slot of a check record: its check category (status), a dictionary code or
 * free text, how necessary it is, a sample and the attached Picture. equals decides whether two
 * descriptions name the same slot, compareTo orders slots for display, and clone copies a slot
 * without its picture.
 */
package com.qs.movementdetect.model;

import java.io.Serializable;

/**
 * 照片描述类，记录照片描述的相关属性
 *
 */
public class PictureDesc implements Serializable, Comparable, Cloneable {
	private int id;
	private int status;// 检查记录的照片检查类别
	private int desccode;// 检查记录照片检查类别中照片的描述数据字典值
	private String description;// 照片的描述文字，描述数据字典值不大于0时用于比较
	public Picture picture;
	/**
	 * Starts at -1; a larger value sorts earlier in compareTo.
	 */
	private int neccessary = -1;// 是否必要
	private String sample;// 照片样例

	/**
	 * Two descriptions match when status and desccode agree; for a desccode of 0 or below the
	 * description text must match too, and it is read from this object, so it must be non-null.
	 * The picture is never compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else if (!(o instanceof PictureDesc)) {
			return false;
		} else {
			if (this == o) {
				return true;
			} else {
				PictureDesc ps = (PictureDesc) o;
				if (this.status == ps.status && this.desccode == ps.desccode) {
					if (desccode > 0) {
						return true;
					} else {
						return description.equals(ps.description);
					}
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * 克隆照片描述对象（不含照片）
	 */
	@Override
	protected Object clone() {
		// The copy shares the description and sample strings, and its picture field stays null.
		PictureDesc ps = new PictureDesc();
		ps.id = this.id;
		ps.status = status;
		ps.desccode = desccode;
		ps.description = description;
		ps.neccessary = neccessary;
		ps.sample = sample;
		return ps;
	}

	/**
	 * Higher neccessary sorts first, e.g. 1 before -1. With equal necessity, two different
	 * positive codes sort ascending (3 before 5); any other pair of different codes puts the
	 * larger first, so positive precedes 0 and 0 precedes negative (2 before -1, -1 before -3).
	 * With equal codes, a present picture precedes a missing one, then lower picture id first. A
	 * null or non-PictureDesc argument returns 1.
	 */
	@Override
	public int compareTo(Object o) {
		if (o == null) {
			return 1;
		} else if (!(o instanceof PictureDesc)) {
			return 1;
		} else {
			PictureDesc ns = (PictureDesc) o;
			if (this.neccessary != ns.neccessary) {
				return this.neccessary>ns.neccessary? -1: 1;
			} else {
				if (this.desccode > 0 && ns.desccode > 0 && this.desccode != ns.desccode) {
					return this.desccode < ns.desccode ? -1 : 1;
				} else if (this.desccode * ns.desccode < 0) {
					return this.desccode > ns.desccode ? -1 : 1;
				} else if (this.desccode != ns.desccode) {
					return this.desccode > ns.desccode ? -1 : 1;
				} else {
					if (this.picture == ns.picture) {
						return 0;
					} else if (this.picture == null || ns.picture == null) {
						return ns.picture == null ? -1 : 1;
					} else if (this.picture.getPictureid() == ns.picture.getPictureid()) {
						return 0;
					} else {
						return this.picture.getPictureid() < ns.picture
								.getPictureid() ? -1 : 1;
					}
				}
			}

		}
	}

	public PictureDesc() {

	}

	public PictureDesc(int status, int desccode, String description) {
		this.status = status;
		this.desccode = desccode;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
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

	public int getNeccessary() {
		return neccessary;
	}

	public void setNeccessary(int neccessary) {
		this.neccessary = neccessary;
	}

	public String getSample() {
		return sample;
	}

	public void setSample(String sample) {
		this.sample = sample;
	}
}
