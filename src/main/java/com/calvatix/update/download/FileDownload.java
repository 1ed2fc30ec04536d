/*
 * Streams a URL into a file on a pool thread, reporting progress from that thread and completion
 * on the main thread. One volatile flag is reset by each downloadFile and set by stopDownload. It
 * both ends the copy loop early and suppresses the finish callback, so one instance tracks only
 * its latest download.
 */
package com.calvatix.update.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calvatix.update.config.Config;
import com.calvatix.update.thread.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownload {
    private static final String TAG = "calvatix_update FileDownload";
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean isStop;

    public interface OnDownloadCallBack {
        /** 在下载线程回调 */
        void onDownloading(int current, int total);

        /** 在主线程回调 */
        void onDownloadFinish(File file);
    }

    /** 后台下载 url 到 toSdcard ? Config.SDCARD_DOWNLOAD_PATH : 应用的 files 目录 */
    public void downloadFile(Context context, final String url, String fileName,
                             final OnDownloadCallBack callBack, boolean toSdcard) {
        final File dir = toSdcard ? new File(Config.SDCARD_DOWNLOAD_PATH) : context.getFilesDir();
        final File file = new File(dir, fileName);
        isStop = false;
        ThreadPool.execute(() -> {
            try {
                dir.mkdirs();
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    // getContentLength gives -1 when the server sends no length, so callbacks may
                    // see total as -1.
                    int total = conn.getContentLength();
                    int current = 0;
                    byte[] buffer = new byte[8192];
                    int n;
                    // The loop ends at end of stream or once stopDownload sets the flag. For
                    // example, a 20000-byte body is reported at 8192, 16384 and 20000.
                    while (!isStop && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        current += n;
                        callBack.onDownloading(current, total);
                    }
                } finally {
                    conn.disconnect();
                }
                // The flag is checked again on the main thread, so a stop between the end of
                // copying and this post still drops onDownloadFinish.
                mHandler.post(() -> {
                    if (!isStop) callBack.onDownloadFinish(file);
                });
            } catch (IOException e) {
                if (Config.isShowLog) Log.e(TAG, "download " + url, e);
            }
        });
    }

    public void stopDownload() {
        isStop = true;
    }
}
