/*
 * Update info: changelog, force flag, download URL, version number, file name.
 */
package com.qs.baseframe.model;

public class Version {
    public String update_log;
    public boolean force;
    public String url;
    public int version = -1;
    public String file_name;
}
