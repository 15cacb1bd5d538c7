/*
 * Orders files by lastModified ascending, so AvlFileUtils.fileSortByTime puts the oldest first;
 * equal times compare as 0.
 */
package com.lorlanor.avl480btlibrary;

import java.io.File;
import java.util.Comparator;

/**
 * File按照lastModified时间排序
 */
final class FileTimeComparator implements Comparator<File> {
    public int compare(File file, File newFile) {
        if (file.lastModified() < newFile.lastModified()) {
            return -1;
        } else {
            return file.lastModified() == newFile.lastModified() ? 0 : 1;
        }
    }
}
