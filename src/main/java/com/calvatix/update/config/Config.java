/*
 * Process-wide mutable settings, read statically by the task, the downloader and the logging code.
 * Until something assigns them they are null or false.
 */
package com.calvatix.update.config;

public class Config {
    public static String UPDATE_URL;
    public static String CHANNEL;
    public static boolean isShowPopupDialogAuto;
    public static boolean isShowLog;
    public static String SDCARD_DOWNLOAD_PATH;
}
