/*
 * Keeps a Bluetooth device's name and address for saving, with the live BluetoothDevice held only
 * in memory because Jackson ignores it. Identity is the address alone: equals and hashCode both
 * use it, so entries with different names but the same address count as one.
 */
package com.qs.movementdetect.model;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

public class SavedBluetoothDevice {
	public String name;
	public String address;
	@JsonIgnore
	public BluetoothDevice source;

	public SavedBluetoothDevice() {
	}

	public SavedBluetoothDevice(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public SavedBluetoothDevice(String name, String address, BluetoothDevice source) {
		this.name = name;
		this.address = address;
		this.source = source;
	}

	/**
	 * The address of this object must be non-null; name and source are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		}
		if (obj == null || getClass() != obj.getClass()){
			return false;
		}
		SavedBluetoothDevice other = (SavedBluetoothDevice) obj;
		return this.address.equals(other.address);
	}

	@Override
	public int hashCode() {
		return Objects.hash(address);
	}

	/**
	 * Gives name and address joined by " - ", or only the one that is non-empty, or an empty
	 * string when both are empty.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (!TextUtils.isEmpty(name)) {
			builder.append(name);
		}
		if (!TextUtils.isEmpty(address)) {
			if (builder.length() > 0) {
				builder.append(" - ");
			}
			builder.append(address);
		}
		return builder.toString();
	}
}
