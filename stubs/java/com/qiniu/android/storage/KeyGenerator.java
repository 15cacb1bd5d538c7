/*
 * Stand-in for the Qiniu Android SDK 8.x key generator (8.x is not served): names the record of
 * an upload of a file under a key.
 */
package com.qiniu.android.storage;

import java.io.File;

public interface KeyGenerator {
    String gen(String key, File file);

    String gen(String key, String fileName);
}
