package com.gardanex.utils;

import android.content.Context;

/**
 * Stand-in: common helpers of the face SDK (only what its callers use).
 */
public class CommonUtil {

    /**
     * 图片等文件的保存目录
     */
    public static String getFileSavePath(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }
}
