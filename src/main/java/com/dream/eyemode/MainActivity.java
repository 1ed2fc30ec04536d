/*
 * Acts as a one-tap toggle for OverlayService, deciding from whether the service is running and
 * from the mode saved in the shared eyeMode preferences. Each launch does one of three things: it
 * broadcasts a switch to the second mode, it broadcasts a close, or it starts the service and runs
 * an update check. The activity stays open only while an update prompt or the plugin dialog may be
 * up. The isShowUpdate and isShowCommend flags are set by those callbacks, and whichever dismissal
 * leaves both false calls finish(). onResume registers the receiver and builds a new PluginManager
 * each time, and onPause unregisters it, so the two must stay paired.
 */
package com.dream.eyemode;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dream.eyemode.app.ImageLoaderHelper;
import com.dream.eyemode.http.PluginManager;
import com.dream.eyemode.util.BasePath;
import com.calvatix.update.CalvatixUpdateManager;
import com.calvatix.update.bean.CalvatixUpdateBean;
import com.calvatix.update.listener.OnCheckUpdateListener;
import com.calvatix.update.listener.OnPopupDialogButtonClickListener;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends Activity {

    SharedPreferences mSharedPreferences;
    /**
     * Static, so it is shared across instances; it is replaced on every onResume and flagged
     * destroyed in onDestroy.
     */
    private static PluginManager mPluginManager;

    private final String HIDE_COMMEND_PLUGIN = "hide_commend_plugin";

    /**
     * True while the plugin dialog is on screen; the update callbacks check it so they do not
     * close the activity under that dialog.
     */
    private boolean isShowCommend = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageLoaderHelper.initImageLoader(this);


        // This is the same file and key the service writes: it holds EYE_MODE_1 after the service
        // starts and EYE_MODE_2 after the switch broadcast.
        mSharedPreferences = getSharedPreferences("eyeMode", Context.MODE_PRIVATE);
        String str = mSharedPreferences.getString("mode", "");
        // A tap while the running service is in its first mode switches it to the second mode
        // instead of closing it; the activity has nothing to show, so it finishes at once.
        if (TextUtils.equals(str, OverlayService.EYE_MODE_1) && isRunning()) {
            Intent intent2 = new Intent(OverlayService.EYE_MODE_2);
            sendBroadcast(intent2);
            finish();
        } else {
            eyeModeSwitch();
        }
        // Built here because onResume registers the receiver with this filter, and onCreate always
        // runs before onResume.
        filter = new IntentFilter(HIDE_COMMEND_PLUGIN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        registerReceiver(receiver, filter);

        if (!isNetConnected(this)) {
            finish();
        }
        mPluginManager = new PluginManager();
        mPluginManager.init(this, getPackageName(), getAppChannelName(getBaseContext()));
        // Dismissing the plugin dialog closes the activity unless an update prompt is still up,
        // mirroring the update callbacks below.
        mPluginManager.setOnShowDialogListener(new PluginManager.OnShowDialogListener() {
            @Override
            public void onDismiss() {
                isShowCommend = false;
                if (!isShowUpdate) {
                    finish();
                }
            }

            @Override
            public void onShow() {
                isShowCommend = true;
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        unregisterReceiver(receiver);
    }

    private IntentFilter filter;
    /**
     * A HIDE_COMMEND_PLUGIN broadcast only clears isShowCommend and does not finish the activity,
     * so a later update dismissal or cancel can.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, HIDE_COMMEND_PLUGIN)) {
                isShowCommend = false;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mPluginManager is static and set only in onResume, so it can be null here.
        if (mPluginManager != null) {
            mPluginManager.setDestroy(true);
        }
    }

    private void eyeModeSwitch() {
        // Any other tap on a running service asks it to hide the overlay and then closes.
        // Otherwise the update check starts before the service, so its callbacks can keep the
        // activity open.
        if (isRunning()) {
            Intent intent = new Intent(OverlayService.CLOSE_EYE_MODE);
            sendBroadcast(intent);
            finish();
        } else {
            update();
            startService(new Intent(MainActivity.this, OverlayService.class));

        }
    }

    private boolean isRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service by class name; Integer.MAX_VALUE puts no limit on the
        // returned list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (OverlayService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * 是否显示升级提示框，默认false
     */
    private boolean isShowUpdate = false;

    /**
     * 升级管理
     */
    private void update() {
        Log.i("myLog", "------------------update----");
        CalvatixUpdateManager.setUpdateUrl("https://pub.sfgj.org/api/version/YOUR_APP_ID");
        CalvatixUpdateManager.setSDCardDownloadPath(BasePath.getDownloadPath());
        CalvatixUpdateManager.setShowPopupDialogAuto(true);
        CalvatixUpdateManager.setCheckUpdateListener(new OnCheckUpdateListener() {
            @Override
            public void onCheckUpdateComplete(int statusCode, CalvatixUpdateBean responseBean) {
                // Codes 1 and 3 clear the flag and close the activity unless the plugin dialog is
                // showing. Any other code leaves isShowUpdate true, so the plugin dialog's
                // dismissal will not close the activity while a prompt is up.
                switch (statusCode) {
                    case 1:
                    case 3:
                        isShowUpdate = false;
                        if (!isShowCommend) {
                            finish();
                        }
                        break;
                    default:
                        isShowUpdate = true;
                        break;
                }
            }
        });
        CalvatixUpdateManager.setOnPopupDialogButtonClickListener(new OnPopupDialogButtonClickListener() {
            //自定义确定按钮事件监听处理
            @Override
            public void onConfirm(CalvatixUpdateBean updateBean) {
                // Confirm only clears the flag and leaves the activity open, unlike cancel below.
                isShowUpdate = false;
            }

            // 自定义取消按钮事件监听处理
            @Override
            public void onCancel(CalvatixUpdateBean updateBean) {
                isShowUpdate = false;
                if (!isShowCommend) {
                    finish();
                }
            }
        });
        CalvatixUpdateManager.update(this);
    }

    /**
     * Reads the CALVATIX_CHANNEL meta-data entry that is passed to PluginManager.init. A missing
     * package, a null metaData bundle or a non-string value is caught by one of the two catches. A
     * missing entry also leaves the result null, so every failure ends as an empty string, never
     * null.
     */
    public String getAppChannelName(Context context) {
        String channelName = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            channelName = (String) appInfo.metaData.get("CALVATIX_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (channelName == null) {
            channelName = "";
        }
        return channelName;
    }

    /**
     * Returns true as soon as any network reports connected; a null manager or a null network list
     * counts as offline.
     */
    private boolean isNetConnected(final Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager != null) {
            NetworkInfo[] networkInfo = conManager.getAllNetworkInfo();
            if (networkInfo != null) {
                for (NetworkInfo info : networkInfo) {
                    if (info.isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
