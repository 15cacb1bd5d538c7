/*
 * Keeps a daily text log under dbfile/log on external storage and prunes old files there. The
 * static initializer creates the directory and today's log<yyyy-MM-dd>.txt, then runs
 * removeFileByTime, so the first use of the class does both. removeFileByTime gets the files from
 * getDirAllFile, sorted oldest first by FileTimeComparator, and removes those at least five
 * calendar days old through deleteFile. Both setAppendFile overloads append timestamped text to
 * the file chosen at class load, opening and closing it on each call and swallowing any failure.
 */
package com.lorlanor.avl480btlibrary;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AvlFileUtils {
    private static File logFile;

    /**
     * The log file name is fixed once at class load, so a process running past midnight keeps
     * writing to the earlier day's file.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    static {

        String fileName = "log" + dateFormat.format(new Date()) + ".txt";
        logFile = new File(Environment.getExternalStorageDirectory(), "dbfile/log");
        if (!logFile.exists()) {
            logFile.mkdirs();
        }
        logFile = new File(logFile, fileName);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        removeFileByTime();
    }

    /**
     * Deletes a plain file, or a directory after recursively deleting everything inside it; a path
     * that does not exist is left alone.
     */
    public static void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; ++i) {
                deleteFile(files[i]);
            }
        } else if (!file.exists())
            return;

        file.delete();
    }

    public static void fileSortByTime(List<File> files) {
        Collections.sort(files, new FileTimeComparator());
    }

    public static List<File> getDirAllFile(File dir) {
        List<File> files = new ArrayList<File>();
        File[] temp = dir.listFiles();
        // listFiles gives null when dir is not a directory or cannot be read, and that case yields
        // an empty list.
        if (temp == null)
            return files;
        for (File file : temp) {
            files.add(file);
        }
        fileSortByTime(files);
        return files;
    }

    public static void removeFileByTime() {
        String dirPath = Environment.getExternalStorageDirectory() + "/dbfile/log";
        List<File> files = getDirAllFile(new File(dirPath));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date firstDate = new Date(System.currentTimeMillis());
        try {
            // Formatting then parsing truncates to local midnight, so the ages below count whole
            // calendar days; if parsing fails, the untruncated current time is kept.
            firstDate = sdf.parse(sdf.format(new Date(System.currentTimeMillis())));
        } catch (Exception e) {
        }
        for (File file : files) {
            try {
                Date secondDate = sdf.parse(sdf.format(new Date(file.lastModified())));
                // Example: a file modified late in the day five calendar days ago gives day = 5
                // and is deleted, while one from four days ago gives 4 and is kept, with no clock
                // change in between.
                long day = (firstDate.getTime() - secondDate.getTime()) / (24 * 60 * 60 * 1000L);
                if (5 <= day) {
                    deleteFile(file);
                }
            } catch (Exception e) {
            }
        }

    }

    public static void setAppendFile(String str) {
        FileOutputStream fos = null;
        BufferedWriter osw = null;
        try {
            if (logFile != null) {
                try {
                    fos = new FileOutputStream(logFile, true);
                    // String entries are encoded as GBK; if logFile is null or opening fails, osw
                    // stays null, the write throws into the outer catch, and nothing is logged.
                    osw = new BufferedWriter(new OutputStreamWriter(fos, Charset.forName("gbk")));
                } catch (Exception e) {
                }
            }
            String logTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            osw.write(logTime + ":" + str + "\n");
            osw.flush();
            osw.close();
        } catch (Exception e) {
            return;
        }
    }

    public static void setAppendFile(Throwable e) {
        FileWriter writer = null;
        BufferedWriter bw = null;
        PrintWriter mPrintWriter = null;
        try {
            // Stack traces go through FileWriter, so they use the platform default charset rather
            // than GBK.
            writer = new FileWriter(logFile, true);
            bw = new BufferedWriter(writer);
            mPrintWriter = new PrintWriter(bw);
            String logTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            mPrintWriter.print(logTime + ":\n");
            e.printStackTrace(mPrintWriter);
            mPrintWriter.close();
        } catch (Exception err) {
            return;
        }
    }
}
