/*
 * Uploads one local file to an FTP server with Apache Commons Net and reports the outcome as a
 * code string. The codes are "1" for stored, or when the local file is absent at store time; "-1"
 * for a store failure; "-2" for a rejected login; "-5" for a socket timeout; and "0" for any other
 * IOException. The first overload splits a full path into directory and name for the second. The
 * second connects, logs in, and walks down the remote path, then stores the file in binary passive
 * mode and deletes the local copy on success. The stream and connection are closed in every case.
 * isDirExist checks a directory by trying to change into it.
 */
package com.qs.baseframe.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUpload {

    /**
     * @param url 服务器ip地址
     * @param remotePath 服务器上的路径 (如:/img/a/)
     * @param fullFileNamePath 本地文件路径（带名字）
     * @return
     */
    public final static String ftpUpload(String url, String port, String username, String pwd, String remotePath, String fullFileNamePath) {
        File file = new File(fullFileNamePath);
        // A path with no parent directory makes getParent() return null, so the directory string
        // becomes "null/".
        return ftpUpload(url, port, username, pwd, remotePath, file.getParent() + File.separator, file.getName());
    }

    /**
     * 此方法不进行检测服务器文件夹是否存在
     *
     * @param url 服务器ip地址
     * @param remotePath 服务器上的路径 (如:/img/a/)
     * @param fileNamePath 本地文件路径（不带名字）
     * @param fileName 本地文件名，"="后的部分作为服务器上的文件名
     * @return
     */
    public final static String ftpUpload(String url, String port, String username, String pwd, String remotePath, String fileNamePath, String fileName) {
        FTPClient ftpClient = new FTPClient();
        FileInputStream fis = null;
        String rs = "0";
        File file = new File(fileNamePath + fileName);
        try {
            Log.e("FTP UPLOADER:", "FTP 开始连接");
            ftpClient.connect(url, Integer.parseInt(port));
            Log.e("FTP UPLOADER:", "FTP 开始登录");
            boolean loggedIn = ftpClient.login(username, pwd);
            int reply = ftpClient.getReplyCode();
            // Success needs both a true login result and a 2xx reply code.
            if (loggedIn && FTPReply.isPositiveCompletion(reply)) {
                Log.e("FTP UPLOADER:", "FTP 登录成功");

                // Splitting "/img/a/" gives "", "img" and "a", with trailing empty parts dropped.
                // Each part is created, ignoring whether it already exists, and then entered in
                // turn, so the file lands in the nested directory.
                String[] path = remotePath.split(File.separator);
                for (int i = 0; i < path.length; i++) {
                    ftpClient.makeDirectory(path[i]);
                    ftpClient.changeWorkingDirectory(path[i]);
                }
                // 设置文件类型为二进制
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                //设置缓冲
                ftpClient.setBufferSize(1024);
                //设置编码
                ftpClient.setControlEncoding("UTF-8");
                //设置连接模式
                ftpClient.enterLocalPassiveMode();

                fis = new FileInputStream(fileNamePath + fileName);
                Log.e("FTP UPLOADER:", "FTP 开始上传" + fileNamePath + fileName);
                //设置ftp连接各种超时时间
                ftpClient.setDefaultTimeout(1000 * 268);
                // All timeouts are 268,000 ms, set after the stream is opened and before the
                // transfer.
                ftpClient.setSoTimeout(1000 * 268);
                ftpClient.setControlKeepAliveTimeout(1000 * 268);
                ftpClient.setControlKeepAliveReplyTimeout(1000 * 268);
                ftpClient.setDataTimeout(1000 * 268);

                // The remote name is the text after the first "=" in fileName; for example,
                // "a=b.jpg" stores "b.jpg". A name without "=" throws
                // ArrayIndexOutOfBoundsException, which is not caught here.
                boolean stored = !file.exists() || ftpClient.storeFile(fileName.split("=")[1], fis);
                if (stored) {
                    rs = "1";//"上传成功";
                    Log.e("FTP UPLOADER:", "FTP 上传成功" + file.getAbsolutePath());
                    // The local file is deleted only after the store reports success.
                    if (file.exists()) file.delete();
                } else {
                    rs = "-1";//"上传失败";
                    Log.e("FTP UPLOADER:", "FTP 上传失败" + file.getAbsolutePath());
                    // Both branches keep the "-1" status; only the log message depends on whether
                    // the local file has content.
                    if (file.length() > 0) Log.e("FTP UPLOADER:", "FTP 加入任务 " + file.getAbsolutePath());
                    else Log.e("FTP UPLOADER:", "FTP 文件错误 " + fileName);
                }
            } else {
                rs = "-2";//登录失败
                Log.e("FTP UPLOADER:", "FTP 登录失败,文件重新加入队列");
            }
        } catch (SocketTimeoutException e1) {
            e1.printStackTrace();
            Log.e("FTP UPLOADER:", "FTP SocketTimeoutException" + file.getAbsolutePath());
            Log.e("FTP UPLOADER:", "FTP 加入任务 " + file.getAbsolutePath());
            // The finally block still closes the stream and disconnects before "-5" is returned.
            return "-5";
        } catch (IOException e1) {
            e1.printStackTrace();
            Log.e("FTP UPLOADER:", "FTP IOException" + file.getAbsolutePath());
            Log.e("FTP UPLOADER:", "FTP 加入任务 " + file.getAbsolutePath());
        } finally {
            try { if (fis != null) fis.close(); } catch (IOException e) { e.printStackTrace(); }
            try { ftpClient.disconnect(); } catch (IOException e) { Log.e("FTP UPLOADER:", "FTP " + e.getMessage());e.printStackTrace(); }
        }
        return rs;
    }


    public static boolean isDirExist(FTPClient _ftpClient, String path) {
        try {
            // Returns true when the server accepts the directory, which also leaves it as the
            // working directory. Any exception yields false.
            return _ftpClient.changeWorkingDirectory(path);
        } catch (Exception e) {
            return false;
        }
    }

}
