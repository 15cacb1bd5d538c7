/*
 * Stand-in for the Qiniu Android SDK 8.x upload record store (8.x is not served): the folder
 * that would keep the records of chunked uploads. The stand-in uploads whole files in one form
 * post (the stand-in server takes no chunks), so no record is ever written there.
 */
package com.qiniu.android.storage;

import java.io.File;
import java.io.IOException;

/**
 * Implements none of the Recorder methods set, get and del, unlike the SDK class.
 */
public final class FileRecorder {
    final File directory;

    public FileRecorder(String directory) throws IOException {
        File dir = new File(directory);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create record folder " + directory);
        this.directory = dir;
    }
}
