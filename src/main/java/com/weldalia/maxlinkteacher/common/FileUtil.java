/*
 * Writes a Bitmap as a JPEG at quality 90 into TEMP_PATH and returns the file's absolute path.
 */
package com.weldalia.maxlinkteacher.common;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具类
 */
public class FileUtil {
    private static final String TAG = LogUtil.makeAppLogTag(FileUtil.class);

    /**
     * 把图片保存为临时目录下的jpg文件
     * @param bitmap 图片
     * @param name 文件名(不含扩展名)
     * @return 文件路径
     */
    public static String bitmap2File(Bitmap bitmap, String name) {
        File file = new File(GlobalConstant.TEMP_PATH + name + ".jpg");
        // Creates the temp directory on first use; an existing file with the same name is
        // overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // The path is still returned after a write failure, so that file may be missing or
            // incomplete.
            Log.e(TAG, "bitmap2File", e);
        }
        return file.getAbsolutePath();
    }
}
