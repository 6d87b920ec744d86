/*
 * Returns a random UUID string kept in the file INSTALLATION in the app's internal files
 * directory. The file is created on the first call and read back on every call. The method is
 * synchronized on the class, so concurrent first calls cannot write two different ids.
 */
package com.solvovex.sixxcx.PollingUtil;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * 本次安装的唯一编号: 第一次调用时生成并保存在文件中, 之后每次都读出同一个
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";

    public synchronized static String id(Context context) {
        File installation = new File(context.getFilesDir(), INSTALLATION);
        try {
            // DataCleanManager.cleanFiles deletes this file, after which the next call creates a
            // new id.
            if (!installation.exists()) {
                FileOutputStream out = new FileOutputStream(installation);
                out.write(UUID.randomUUID().toString().getBytes());
                out.close();
            }
            FileInputStream in = new FileInputStream(installation);
            byte[] bytes = new byte[(int) installation.length()];
            in.read(bytes);
            in.close();
            return new String(bytes);
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
