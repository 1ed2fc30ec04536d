/*
 * Checks a server for a newer build of the running app, reports the outcome, and can download and
 * install it. checkUpdate queues a request on ThreadPool, adding a channel parameter when one is
 * set. Its callback posts the result to UpdateHandler, which calls update on the handler's thread.
 * update compares the installed versionCode with the bean's, reports a code 0 to 3 to
 * OnCheckUpdateListener, and may open showUpdateDialog. The dialog's confirm button starts
 * FileDownload, whose progress drives the view and whose finish calls install; the shared
 * mFileDownload lets cancelUpdate and the cancel button stop it.
 */
package com.calvatix.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.chrisplus.adbHelper.ADBHelper;
import com.calvatix.update.bean.CalvatixUpdateBean;
import com.calvatix.update.config.Config;
import com.calvatix.update.data.StaticData;
import com.calvatix.update.download.FileDownload;
import com.calvatix.update.http.IHttpCallback;
import com.calvatix.update.http.NetAccess;
import com.calvatix.update.http.TaskRunnable;
import com.calvatix.update.listener.OnCheckUpdateListener;
import com.calvatix.update.listener.OnPopupDialogButtonClickListener;
import com.calvatix.update.task.CalvatixUpdateTask;
import com.calvatix.update.thread.ThreadPool;
import com.calvatix.update.utils.Utils;
import com.calvatix.update.view.UpdateView;

import java.io.File;

public class CalvatixUpdateImpl {
    private static final String TAG = "calvatix_update CalvatixUpdateImpl";
    private Context mContext;
    private OnCheckUpdateListener onCheckUpdateListener;
    private OnPopupDialogButtonClickListener onPopupDialogButtonClickListener = null;
    /**
     * Replaced on every showUpdateDialog call, so cancelUpdate stops only the download started
     * from the most recent dialog of this object.
     */
    private FileDownload mFileDownload;
    /**
     * Built with the no-argument Handler constructor, so it is tied to the Looper of the thread
     * that constructs this object, and that thread must have a Looper. Worker callbacks post
     * through it so that update and the toast run on that thread.
     */
    private UpdateHandler mHandler = new UpdateHandler(this);

    public CalvatixUpdateImpl(Context context) {
        mContext = context;
    }

    public CalvatixUpdateImpl(Context context, OnCheckUpdateListener listener) {
        mContext = context;
        onCheckUpdateListener = listener;
    }

    public void checkUpdate() {
        // Fails before any work is queued; the URL must already be set, for example through
        // CalvatixUpdateManager.setUpdateUrl.
        if (Config.UPDATE_URL == null) throw new NullPointerException("update url is null");
        CalvatixUpdateTask task = new CalvatixUpdateTask();
        // The channel comes from manifest meta-data, not from Config.CHANNEL; a missing or empty
        // value sends the request without the parameter.
        String channel = getChannel();
        if (!TextUtils.isEmpty(channel)) {
            task.addParam("channel", channel);
        }
        IHttpCallback callback = new IHttpCallback() {
            @Override
            public void onGetData(Object obj) {
                Log.d(TAG, "self update onGetData");
                // obj is passed through unchanged and handleMessage casts it to
                // CalvatixUpdateBean, so the task must deliver that type or null.
                mHandler.sendMessage(mHandler.obtainMessage(UpdateHandler.MSG_UPDATE, obj));
            }

            @Override
            public void onError(String error) {
                if (Config.isShowLog)
                    Log.e(TAG, error);
                // handleMessage turns this into result 3 with a null bean; no dialog is shown.
                mHandler.sendEmptyMessage(UpdateHandler.MSG_ERROR);
            }
        };
        // If queuing throws, the exception is only printed and no listener callback fires.
        try {
            TaskRunnable work = new TaskRunnable(callback, task);
            ThreadPool.execute(work);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void update(final CalvatixUpdateBean sub) {
        if (mContext == null) throw new NullPointerException("context is null");
        if (sub == null) {
            // A null bean is reported as 3 and skips the dialog.
            if (onCheckUpdateListener != null) onCheckUpdateListener.onCheckUpdateComplete(3, sub);
            return;
        }
        // 0: 有新版本, 1: 无需更新, 2: 强制更新, 3: 检查失败
        int result = 1;
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi;
        try {
            // If the package lookup throws, result keeps its initial value 1, so the listener is
            // told no update is needed.
            pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            int localVersion = pi.versionCode;
            // Example: installed versionCode 5 and bean versionCode 7 with isForce true give 2;
            // with isForce false they give 0; a bean versionCode of 5 or lower gives 1.
            if (localVersion < sub.getVersionCode()) {
                if (sub.isForce()) result = 2;
                else result = 0;
            } else if (localVersion >= sub.getVersionCode()) {
                result = 1;
            } else {
                result = 3;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (onCheckUpdateListener != null) onCheckUpdateListener.onCheckUpdateComplete(result, sub);
        // Codes 0 and 2 open the same dialog; codes 1 and 3 only reach the listener.
        if (Config.isShowPopupDialogAuto) {
            switch (result) {
                case 1:
                    break;
                case 0:
                    showUpdateDialog(sub);
                    break;
                case 2:
                    showUpdateDialog(sub);
                    break;
                case 3:
                default:
                    break;
            }
        }
    }

    public void cancelUpdate() {
        // Does nothing until a dialog has been shown, because mFileDownload is created only in
        // showUpdateDialog.
        if (mFileDownload != null) mFileDownload.stopDownload();
    }

    public void showUpdateDialog(final CalvatixUpdateBean sub) {
        if (mContext == null) throw new NullPointerException("context is null");
        // Each dialog gets its own FileDownload, and this field then points to the newest one.
        mFileDownload = new FileDownload();
        final AlertDialog mUpdateDialog = new AlertDialog.Builder(mContext).create();
        // The dialog is shown first; its window background, content view and size are then set on
        // the live dialog.
        mUpdateDialog.show();
        final UpdateView updateView = new UpdateView(mContext);
        WindowManager.LayoutParams layoutParams = mUpdateDialog.getWindow().getAttributes();
        mUpdateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mUpdateDialog.getWindow().setAttributes(layoutParams);
        mUpdateDialog.setContentView(updateView);
        // The width is the value 640 passed through StaticData.getNumberWidth; the height follows
        // the content.
        mUpdateDialog.getWindow().setLayout(StaticData.getInstance(mContext).getNumberWidth(640),
                WindowManager.LayoutParams.WRAP_CONTENT);
        updateView.showButtonLinear();
        updateView.setContent(sub.getUpdateInfo());
        updateView.setVersion(sub.getVersionName());
        updateView.setOnConfirmBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mContext == null) return;
                // Swaps the button row for the progress row before the download starts.
                if (mUpdateDialog.isShowing()) updateView.showProgressLinear();
                String url = sub.getUpdateUrl();
                if (url != null) {
                    String apkName = null;
                    try {
                       // The result keeps the leading slash, so ".../app.apk" gives "/app.apk". A
                       // URL with no slash makes lastIndexOf return -1, substring throws, and the
                       // default name below is used.
                       apkName = url.substring(url.lastIndexOf("/"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (TextUtils.isEmpty(apkName)) {
                       apkName = "CalvatixUpdate.apk";
                    }
                    // The boolean passed to downloadFile is true only when external storage is
                    // mounted, readable and writable.
                    boolean isExternalCanUse = checkSDcardCanReadAndWrite();
                    if (isExternalCanUse) {
                        mFileDownload.downloadFile(mContext, url, apkName, onDownloadCallBack, true);
                    } else {
                        mFileDownload.downloadFile(mContext, url, apkName, onDownloadCallBack, false);
                    }
                    // onConfirm fires only when the bean has a URL and a download was started.
                    if (onPopupDialogButtonClickListener != null) {
                        onPopupDialogButtonClickListener.onConfirm(sub);
                    }
                }

            }

            // This is a field of the click listener, so each dialog's callback is bound to that
            // dialog and its view.
            private FileDownload.OnDownloadCallBack onDownloadCallBack = new FileDownload.OnDownloadCallBack() {

                @Override
                public void onDownloading(int current, int total) {
                    if (mContext == null) return;
                    // Clamps current into 0..total. The long multiply keeps large sizes from
                    // overflowing int: current 30,000,000 of total 60,000,000 gives 3,000,000,000
                    // / 60,000,000 = 50.
                    if (current < 0) {
                        current = 0;
                    }
                    if (current > total) {
                        current = total;
                    }
                    int percent = (int) (current * 100L / total);
                    // Once the dialog is no longer showing, progress is not forwarded to the view.
                    if (mUpdateDialog != null && mUpdateDialog.isShowing())
                        updateView.setProgressAsync(percent);
                }

                @Override
                public void onDownloadFinish(File file) {
                    if (mContext == null) return;
                    // Closes the dialog before installation begins.
                    if (mUpdateDialog != null && mUpdateDialog.isShowing()) mUpdateDialog.dismiss();
                    install(file, sub);
                }
            };

        });

        updateView.setOnCancelBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the dialog, notifies onCancel, then stops any running download.
                if ((mUpdateDialog != null) && mUpdateDialog.isShowing())
                    mUpdateDialog.dismiss();
                if (onPopupDialogButtonClickListener != null) {
                    onPopupDialogButtonClickListener.onCancel(sub);
                }
                if (mFileDownload != null)
                    mFileDownload.stopDownload();
            }
        });
        updateView.requestConfirmBtnFocus();
        mUpdateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    /**
     * Verifies the file when the bean asks for it, then tries the system installer and falls back
     * to an ADB install. A missing file ends the method with no effect.
     */
    public void install(File file, CalvatixUpdateBean sub) {
        if (mContext == null) return;
        if (sub != null) {
            // Verification runs only when isNeedMd5 is true and a non-empty expected value exists;
            // otherwise the file goes straight to installation.
            if (sub.isNeedMd5()) {
                if (!TextUtils.isEmpty(sub.getMd5())) {
                    String md5 = null;
                    try {
                        String path = file.getAbsolutePath();
                        md5 = Utils.md5File(path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    {
                        // A null md5 from a failed hash also counts as a mismatch. The file is
                        // deleted and MSG_SHOW_TOAST carries the bean, so the handler can show a
                        // toast and call reportError with its report URL.
                        if (!sub.getMd5().equals(md5)) {
                            try {
                                file.delete();
                            } catch (Exception e) {

                            }
                            if (Config.isShowLog)
                                Log.e(TAG, "md5 = " + md5);
                            if (Config.isShowLog)
                                Log.e(TAG, "sub.getMd5() = " + sub.getMd5());
                            Message msg = mHandler.obtainMessage();
                            msg.what = UpdateHandler.MSG_SHOW_TOAST;
                            msg.obj = sub;
                            mHandler.sendMessage(msg);
                            return;
                        }
                    }
                }
            }
        }
        if (file.exists()) {
            try {
                // 更改权限
                Runtime runtime = Runtime.getRuntime();
                // Opens up the files directory and gives the APK read access for other users so
                // another process can read it. Neither command's exit code is checked.
                runtime.exec("chmod 755 " + mContext.getFilesDir() + File.separator);
                runtime.exec("chmod 644 " + file.getAbsolutePath());

                // 尝试启动系统安装程序
                PackageManager packageManager = mContext.getPackageManager();
                // A probe intent checks whether any activity handles an APK view intent; if none
                // resolves, the ADB route below is used.
                Intent testIntent = new Intent();
                testIntent.setAction(Intent.ACTION_VIEW);
                testIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                testIntent.setDataAndType(Uri.fromFile(file),
                        "application/vnd.android.package-archive");
                ResolveInfo resolveInfo = packageManager.resolveActivity(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
                boolean isSuccess = false;
                if (resolveInfo != null) {
                    try {
                        Intent installIntent = new Intent();
                        installIntent.setAction(Intent.ACTION_VIEW);
                        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        installIntent.setDataAndType(Uri.fromFile(file),
                                "application/vnd.android.package-archive");
                        // An exception here leaves isSuccess false, which also falls through to
                        // the ADB route.
                        mContext.startActivity(installIntent);
                        isSuccess = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (isSuccess) {

                } else {//尝试adb cmd 安装
                    try {
                        Toast.makeText(mContext, "开始更新", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {

                    }
                    try {
                        final String path = file.getAbsolutePath();
                        // The ADB install runs on a new thread. It happens only if
                        // grantSyncAdbPermission returns true, and its outcome is not reported
                        // back.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (ADBHelper.getInstance(mContext).grantSyncAdbPermission()) {
                                    ADBHelper.getInstance(mContext).installAPK(mContext, path, null);
                                }
                            }
                        }).start();
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception ex) {

                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Holds an explicit reference to the impl and routes worker results back onto its Looper's
     * thread.
     */
    public static class UpdateHandler extends Handler {
        public static final int MSG_UPDATE = 0;
        public static final int MSG_ERROR = 1;
        public static final int MSG_SHOW_TOAST = 2;
        private CalvatixUpdateImpl mImpl;

        public UpdateHandler(CalvatixUpdateImpl impl) {
            mImpl = impl;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mImpl == null) return;
            switch (msg.what) {
                case MSG_UPDATE: {
                    CalvatixUpdateBean sub = (CalvatixUpdateBean) msg.obj;
                    // Passes the bean to update, which may be null; update then reports 3.
                    mImpl.update(sub);
                    break;
                }
                case MSG_ERROR:
                    if (mImpl.onCheckUpdateListener != null)
                        mImpl.onCheckUpdateListener.onCheckUpdateComplete(3, null);
                    break;
                case MSG_SHOW_TOAST:
                    if (mImpl.mContext != null) {
                        Toast.makeText(
                                mImpl.mContext,
                                "文件校验失败，请重试或联系我们获取支持",
                                Toast.LENGTH_LONG).show();
                        // reportError ignores an empty or null report URL.
                        if (msg.obj != null && msg.obj instanceof CalvatixUpdateBean) {
                            CalvatixUpdateBean sub = (CalvatixUpdateBean) msg.obj;
                            if (sub != null) {
                                mImpl.reportError(sub.getReportUrl());
                            }
                        }
                    }
                    break;
            }
        }
    }

    public void setOnPopupDialogButtonClickListener(OnPopupDialogButtonClickListener listener) {
        this.onPopupDialogButtonClickListener = listener;
    }

    /**
     * Reads the CALVATIX_CHANNEL value from manifest meta-data. A missing metaData bundle or a
     * non-String value throws inside the try, so the method returns null.
     */
    private String getChannel() {
        String channel = null;
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(), PackageManager.GET_META_DATA);
            channel = (String) info.metaData.get("CALVATIX_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    /**
     * Returns true only when the storage state is MEDIA_MOUNTED and the root directory can be both
     * read and written; any exception gives false.
     */
    public static boolean checkSDcardCanReadAndWrite() {
        boolean result = false;
        boolean canWrite = false;
        boolean canRead = false;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File baseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
                if (baseDir.canRead()) {
                    canRead = true;
                }
                if (baseDir.canWrite()) {
                    canWrite = true;
                }
            }
            if (canWrite && canRead) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Passes the URL to NetAccess.getToGetResponse on ThreadPool and discards the result; a null
     * or empty URL sends nothing.
     */
    public void reportError(final String url) {
        if (!TextUtils.isEmpty(url)) {
            ThreadPool.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        NetAccess netAccess = new NetAccess();
                        netAccess.getToGetResponse(url, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
