/*
 * Plain public-field holder for a user's account, contact, GPS, line, company and statistics URL
 * data, with no behavior.
 */
package com.qs.movementdetect.model;

public class UserInitInfo {
	public int userid;
	public String username;
	public String password;
	public String phone;
	public String gender;
	public double gpsx;
	public double gpsy;
	public String identifying_code;
	public String detect_line;
	public Company company;
	public String surname;
	public String url_statistic;

	public UserInitInfo(){}
}
