/*
 * Asks a server for an app recommendation and, when the reply carries a url, shows a dialog
 * describing the app with its icon. Pressing download swaps the buttons for a progress row and
 * fetches the file through FileDownload. The file is then handed to the update implementation's
 * install and the dialog is closed. The request runs on the shared pool, and every view change
 * happens on the main-thread handler. setDestroy(true) stops a running download, closes the dialog
 * and keeps a late reply from opening one.
 */
package com.dream.eyemode.http;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvatix.update.CalvatixUpdateImpl;
import com.calvatix.update.download.FileDownload;
import com.calvatix.update.http.NetAccess;
import com.calvatix.update.thread.ThreadPool;
import com.dream.eyemode.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 推荐应用：向服务器请求推荐，有推荐时弹框展示，可下载并安装
 */
public class PluginManager {
    private static final String PLUGIN_URL = "https://pub.sfgj.org/api/plugin";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final FileDownload mFileDownload = new FileDownload();
    private Context mContext;
    private Dialog mDialog;
    private OnShowDialogListener mOnShowDialogListener;
    private volatile boolean isDestroy = false;

    public interface OnShowDialogListener {
        void onDismiss();

        void onShow();
    }

    public void init(Context context, String packageName, String channel) {
        mContext = context;
        // LinkedHashMap keeps package ahead of channel in the query string.
        final Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("package", packageName);
        params.put("channel", channel);
        ThreadPool.execute(() -> {
            try {
                // Any failure, such as a network error, a non-200 status or a body that is not a
                // JSON object, is only printed, and no dialog appears.
                final JSONObject plugin = new JSONObject(new NetAccess().getToGetResponse(PLUGIN_URL, params));
                // Only an object with a "url" key counts as a recommendation. The other fields
                // fall back to empty strings through optString.
                if (plugin.has("url")) {
                    mHandler.post(() -> showDialog(plugin));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void showDialog(final JSONObject plugin) {
        // Checked on the main thread just before building, so a destroy that lands between the
        // reply and this post still prevents the dialog.
        if (isDestroy) return;
        mDialog = new Dialog(mContext, R.style.theme_plugin_dlg);
        mDialog.setContentView(R.layout.layout_plugin_adv_dialog);
        ((TextView) mDialog.findViewById(R.id.calvatix_adv_dialog_title)).setText(plugin.optString("title"));
        ((TextView) mDialog.findViewById(R.id.calvatix_adv_dialog_app_name)).setText(plugin.optString("appName"));
        ((TextView) mDialog.findViewById(R.id.calvatix_adv_dialog_content)).setText(plugin.optString("content"));
        ImageLoader.getInstance().displayImage(plugin.optString("icon"),
                (ImageView) mDialog.findViewById(R.id.calvatix_adv_dialog_icon));
        mDialog.findViewById(R.id.calvatix_adv_dialog_cancel_btn).setOnClickListener(v -> mDialog.dismiss());
        mDialog.findViewById(R.id.calvatix_adv_dialog_download_btn).setOnClickListener(v -> download(plugin.optString("url")));
        // Fires on every dismissal, whether from cancel, a finished download or setDestroy, so
        // onDismiss always follows the onShow below.
        mDialog.setOnDismissListener(dialog -> {
            if (mOnShowDialogListener != null) mOnShowDialogListener.onDismiss();
        });
        mDialog.show();
        if (mOnShowDialogListener != null) mOnShowDialogListener.onShow();
    }

    private void download(String url) {
        mDialog.findViewById(R.id.calvatix_adv_dialog_operation_linear).setVisibility(View.GONE);
        mDialog.findViewById(R.id.calvatix_adv_dialog_progress_linear).setVisibility(View.VISIBLE);
        final TextView current = (TextView) mDialog.findViewById(R.id.calvatix_adv_dialog_progress_current);
        final TextView total = (TextView) mDialog.findViewById(R.id.calvatix_adv_dialog_progress_total);
        final ProgressBar progressBar = (ProgressBar) mDialog.findViewById(R.id.calvatix_adv_dialog_progress_bar);
        // The file name is the text after the last '/'; for example, "a/b/app.apk" gives
        // "app.apk", and a url ending in '/' gives an empty name.
        mFileDownload.downloadFile(mContext, url, url.substring(url.lastIndexOf('/') + 1),
                new FileDownload.OnDownloadCallBack() {
                    @Override
                    public void onDownloading(final int currentSize, final int totalSize) {
                        // onDownloading arrives on the download thread, so the view updates are
                        // posted to the main thread.
                        mHandler.post(() -> {
                            // Integer division truncates to whole kilobytes; for example, 1536
                            // bytes shows "1K/". The bar's maximum is reset to the byte total on
                            // every update, so progress is counted in bytes, not percent.
                            current.setText(currentSize / 1024 + "K/");
                            total.setText(totalSize / 1024 + "K");
                            progressBar.setMax(totalSize);
                            progressBar.setProgress(currentSize);
                        });
                    }

                    @Override
                    public void onDownloadFinish(File file) {
                        // onDownloadFinish already runs on the main thread, so install and dismiss
                        // need no post here.
                        new CalvatixUpdateImpl(mContext).install(file, null);
                        mDialog.dismiss();
                    }
                }, CalvatixUpdateImpl.checkSDcardCanReadAndWrite());
    }

    public void setOnShowDialogListener(OnShowDialogListener listener) {
        mOnShowDialogListener = listener;
    }

    public void setDestroy(boolean destroy) {
        // Passing false only clears the flag; only true stops the download and dismisses the
        // dialog.
        isDestroy = destroy;
        if (destroy) {
            mFileDownload.stopDownload();
            if (mDialog != null) mDialog.dismiss();
        }
    }
}
