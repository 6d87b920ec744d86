/*
 * Deletes the contents of the app's cache, external cache, databases, shared_prefs and files
 * directories. Each public method locates one directory and passes it to deleteFilesByDirectory,
 * which empties it recursively but keeps the directory itself.
 */
package com.solvovex.sixxcx.Util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 清除本应用的数据: 缓存、数据库、SharedPreferences 和 files 目录
 */
public class DataCleanManager {

    // 清除 /data/data/包名/cache
    public static void cleanInternalCache(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
    }

    // 清除 /mnt/sdcard/Android/data/包名/cache
    public static void cleanExternalCache(Context context) {
        // External storage is touched only when it is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteFilesByDirectory(context.getExternalCacheDir());
        }
    }

    // 清除 /data/data/包名/databases
    public static void cleanDatabases(Context context) {
        // The name "x" only serves to reach the databases folder, and that file need not exist.
        deleteFilesByDirectory(context.getDatabasePath("x").getParentFile());
    }

    // 清除 /data/data/包名/shared_prefs
    public static void cleanSharedPreference(Context context) {
        // shared_prefs sits next to the files directory under the app's data directory.
        deleteFilesByDirectory(new File(context.getFilesDir().getParentFile(), "shared_prefs"));
    }

    // 清除 /data/data/包名/files
    public static void cleanFiles(Context context) {
        deleteFilesByDirectory(context.getFilesDir());
    }

    // 删除目录下的文件和子目录, 保留目录本身
    private static void deleteFilesByDirectory(File directory) {
        // A null directory, or a plain file for which listFiles gives null, ends the recursion.
        File[] files = directory == null ? null : directory.listFiles();
        if (files != null) {
            for (File item : files) {
                // Children are emptied first, so each subdirectory is empty when it is deleted.
                deleteFilesByDirectory(item);
                item.delete();
            }
        }
    }
}
