/*
 * Code-and-label entry that also carries an int color code and optional prefix and suffix text.
 * Its setters return this, so values can be chained after construction. The prefix and suffix
 * getters return an empty string instead of null, so callers can concatenate them without null
 * checks.
 */
package com.qs.movementdetect.model;

public class DicPlateType extends CodeILabel{
	private int color;
	private String prefix, suffix;
	public DicPlateType() {
		super();
	}
	public DicPlateType(int code, String label) {
		super(code, label);
	}

	public int getColor() {
		return color;
	}

	public DicPlateType setColor(int color) {
		this.color = color;
		return this;
	}

	public String getPrefix() {
		if (this.prefix == null) {
			return "";
		}
		return prefix;
	}

	public DicPlateType setPrefix(String prefix) {
		this.prefix = prefix;
		return this;
	}

	public String getSuffix() {
		if (this.suffix == null) {
			return "";
		}
		return suffix;
	}

	public DicPlateType setSuffix(String suffix) {
		this.suffix = suffix;
		return this;
	}
}
