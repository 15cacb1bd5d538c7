/*
 * Wraps a Context so that databases opened through it live in BaseApplication.DATA_STORAGE_PATH.
 */
package com.qs.baseframe.database;

import android.content.Context;
import android.content.ContextWrapper;

import com.qs.baseframe.BaseApplication;

import java.io.File;

/**
 * Context for the app database: keeps the database file under BaseApplication.DATA_STORAGE_PATH.
 */
public class AppSqliteContext extends ContextWrapper {

    public AppSqliteContext(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        File dir = new File(BaseApplication.DATA_STORAGE_PATH);
        // The result of mkdirs is ignored, so a folder that cannot be made shows up only when
        // SQLite opens the file.
        dir.mkdirs();
        return new File(dir, name);
    }
}
