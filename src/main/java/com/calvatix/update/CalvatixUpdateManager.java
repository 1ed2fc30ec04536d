/*
 * Static entry point that stores settings in Config and starts update checks. Listeners set here
 * are copied into each CalvatixUpdateImpl when it is created, so they must be set before update or
 * showUpdateDialog to take effect. update keeps only the latest impl in mupdateList and cancels
 * the downloads of earlier ones.
 */
package com.calvatix.update;

import android.content.Context;

import com.calvatix.update.bean.CalvatixUpdateBean;
import com.calvatix.update.config.Config;
import com.calvatix.update.listener.OnCheckUpdateListener;
import com.calvatix.update.listener.OnPopupDialogButtonClickListener;

import java.util.ArrayList;
import java.util.List;

public class CalvatixUpdateManager {
    /**
     * Created lazily by update and holds at most one impl after each call.
     */
    public static List<CalvatixUpdateImpl> mupdateList;

    private static OnCheckUpdateListener onCheckUpdateListener = null;
    private static OnPopupDialogButtonClickListener onPopupDialogButtonClickListener = null;

    public static void setUpdateUrl(String url) {
        Config.UPDATE_URL = url;
    }


    /**
     * 当前版本的渠道号
     **/
    public static void setChannel(String channel) {
        // CalvatixUpdateImpl does not read Config.CHANNEL; it takes the channel from manifest
        // meta-data instead.
        Config.CHANNEL = channel;
    }


    /**
     * 设置是否自动弹出提示
     **/
    public static void setShowPopupDialogAuto(boolean showPopupDialogAuto) {
        Config.isShowPopupDialogAuto = showPopupDialogAuto;
    }

    /**
     * 设置是否打印调试日志
     **/
    public static void setShowLog(boolean isShowLog) {
        Config.isShowLog = isShowLog;
    }

    /**
     * 设置存储apk的路径
     **/
    public static void setSDCardDownloadPath(String path) {
        Config.SDCARD_DOWNLOAD_PATH = path;
    }

    /**
     * 请求升级
     **/
    public static void update(Context context) {
        if (mupdateList == null) {
            mupdateList = new ArrayList<CalvatixUpdateImpl>();
        }
        // Stops the download of each previous impl before the list is cleared.
        for (int i = 0; i < mupdateList.size(); i++) {
            CalvatixUpdateImpl impl = mupdateList.get(i);
            if (impl != null) {
                impl.cancelUpdate();
            }
        }
        mupdateList.clear();
        // The listener is captured now, so a later setCheckUpdateListener does not reach this
        // impl.
        CalvatixUpdateImpl calvatixUpdateImpl = new CalvatixUpdateImpl(context, onCheckUpdateListener);
        mupdateList.add(calvatixUpdateImpl);
        if (onPopupDialogButtonClickListener != null) {
            calvatixUpdateImpl.setOnPopupDialogButtonClickListener(onPopupDialogButtonClickListener);
        }
        calvatixUpdateImpl.checkUpdate();
    }

    /**
     * 展示升级界面
     **/
    public static void showUpdateDialog(Context context, CalvatixUpdateBean calvatixUpdateBean) {
        // This impl is not added to mupdateList, so a later update call does not cancel its
        // download.
        CalvatixUpdateImpl calvatixUpdateImpl = new CalvatixUpdateImpl(context);
        if (onPopupDialogButtonClickListener != null) {
            calvatixUpdateImpl.setOnPopupDialogButtonClickListener(onPopupDialogButtonClickListener);
        }
        calvatixUpdateImpl.showUpdateDialog(calvatixUpdateBean);
    }


    /**
     * 升级检查结果回调监听
     **/
    public static void setCheckUpdateListener(OnCheckUpdateListener checkUpdateListener) {
        CalvatixUpdateManager.onCheckUpdateListener = checkUpdateListener;
    }

    /**
     * 升级对话框确认、取消按键的回调监听
     **/
    public static void setOnPopupDialogButtonClickListener(OnPopupDialogButtonClickListener onPopupDialogButtonClickListener) {
        CalvatixUpdateManager.onPopupDialogButtonClickListener = onPopupDialogButtonClickListener;
    }

}
