/*
 * Pairs a local file to upload with its remote relative path and a retry counter. initFile copies
 * the source into the app's upload folder and returns an info pointing at that copy.
 */
package com.qs.baseframe.model;

import com.qs.baseframe.BaseApplication;
import com.qs.baseframe.utils.Utils;

import java.io.File;

/**
 * 上传源、目标
 **/
public class UploadInfo {
    /**
     * 源文件
     */
    private String sourcefilepath;
    /**
     * 目标相对路径
     */
    private String destfilepath;
    /**
     * Starts at 0 for new objects.
     */
    private int retry_count = 0;

    public UploadInfo() {
    }

    public UploadInfo(String sourcefilepath, String destfilepath) {
        this.sourcefilepath = sourcefilepath;
        this.destfilepath = destfilepath;
    }

    public String getSourcefilepath() {
        return sourcefilepath;
    }

    public void setSourcefilepath(String sourcefilepath) {
        this.sourcefilepath = sourcefilepath;
    }

    public String getDestfilepath() {
        return destfilepath;
    }

    public void setDestfilepath(String destfilepath) {
        this.destfilepath = destfilepath;
    }

    public void setRetry_count(int retry_count) {
        this.retry_count = retry_count;
    }

    public int getRetry_count() {
        return retry_count;
    }

    /**
     * 复制源文件到上传目录，必要时在目标路径后补上源文件名
     *
     * @param sourcefullpath 源文件路径
     * @param destfullpath   目标相对路径
     */
    public static UploadInfo initFile(String sourcefullpath, String destfullpath) {
        // Creates the upload folder when it is missing before copying into it.
        File destdir = new File(BaseApplication.uploadPath);
        if (!destdir.exists()) destdir.mkdirs();
        File soucefile = new File(sourcefullpath);
        // Separators in the destination become '+', so the copy sits directly in the upload
        // folder.
        String destpath = destdir.getAbsolutePath() + File.separator + destfullpath.replace(File.separator, "+");
        // Appends the source name when the destination does not already end with it: source
        // /a/b/photo.jpg with destination docs/2 copies to docs+2+photo.jpg and returns
        // docs/2/photo.jpg.
        if (!destfullpath.endsWith(soucefile.getName())) {
            destpath += "+" + soucefile.getName();
            destfullpath += (destfullpath.endsWith(File.separator) ? "" : File.separator) + soucefile.getName();
        }
        Utils.copyFile(sourcefullpath, destpath);
        // The returned source is the copy, not the original file.
        return new UploadInfo(destpath, destfullpath);
    }
}
