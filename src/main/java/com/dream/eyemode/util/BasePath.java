/*
 * Builds a fixed two-level folder path under the external storage root for downloaded packages;
 * nothing here creates the folder.
 */
package com.dream.eyemode.util;

import android.os.Environment;

import java.io.File;

public class BasePath {

    /** 外部存储上保存下载的 APK 的目录 */
    public static String getDownloadPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "EyeMode"
                + File.separator + "download";
    }
}
