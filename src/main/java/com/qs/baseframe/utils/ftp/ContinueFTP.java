package com.qs.baseframe.utils.ftp;

import org.apache.commons.net.ftp.FTPClient;

/**
 * FTP client held by BaseService (field FTP); the service only disconnects it.
 */
public class ContinueFTP extends FTPClient {
}
