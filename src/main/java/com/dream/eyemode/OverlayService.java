/*
 * Keeps the overlay running as a foreground service and records its state in the eyeMode
 * preferences that MainActivity reads. onCreate stores EYE_MODE_1, calls sendMessage on
 * ViewGroupWindowManager, posts an ongoing notification and registers a receiver. After that,
 * broadcasts from MainActivity drive the mode switch, hiding and stopping. onDestroy removes the
 * view, unregisters, clears the saved mode and drops foreground state.
 */
package com.dream.eyemode;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

public class OverlayService extends Service {

    /**
     * These action strings double as the values stored under the mode key.
     */
    public static final String EYE_MODE_1 = "eye_mode_1";
    public static final String EYE_MODE_2 = "eye_mode_2";
    public static final String CLOSE_EYE_MODE = "closr_eye_mode";
    public static final String STOP_SELF = "stop_self";


    SharedPreferences.Editor mEditor;
    SharedPreferences mSharedPreferences;

    ViewGroupWindowManager mViewWindowManager;



    @Override
    public void onCreate() {
        super.onCreate();
        mViewWindowManager = new ViewGroupWindowManager(this);
        mSharedPreferences = getSharedPreferences("eyeMode", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        String mode = mSharedPreferences.getString("mode", "");
        // An empty mode is what onDestroy leaves behind, so this toast appears on each fresh start
        // of the service.
        if (TextUtils.isEmpty(mode)) {
            Toast.makeText(getApplicationContext(), "护眼模式，再次点击切换模式", Toast.LENGTH_SHORT).show();
        }
        // commit writes synchronously, so MainActivity's next read already sees EYE_MODE_1.
        mEditor.putString("mode", EYE_MODE_1).commit();

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(EYE_MODE_1);
        mIntentFilter.addAction(EYE_MODE_2);
        mIntentFilter.addAction(CLOSE_EYE_MODE);
        mIntentFilter.addAction(STOP_SELF);

        mViewWindowManager.sendMessage();

        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification relaunches MainActivity, which toggles the service just like a
        // launcher tap.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new Notification.Builder(this).setSmallIcon(android.R.mipmap.sym_def_app_icon)
                .setTicker("护眼模式").setWhen(System.currentTimeMillis())
                .setContentTitle("护眼模式").setContentText("开启").setContentIntent(pIntent).build();
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // Uses notification id 1; FLAG_ONGOING_EVENT keeps the notification from being swiped
        // away.
        startForeground(0x1, notification);

        // Registered last, after mViewWindowManager exists, since the mode and close branches call
        // it.
        registerReceiver(receiver, mIntentFilter);
    }

    @Override
    public void onDestroy() {

        mViewWindowManager.removeView();
        unregisterReceiver(receiver);
        // Clearing the mode makes the next onCreate show the introductory toast and keeps
        // MainActivity off its switch-mode path.
        mEditor.putString("mode", "").commit();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    IntentFilter mIntentFilter;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The checks are separate ifs, but each action string matches at most one of them.
            if (TextUtils.equals(action, EYE_MODE_2)) {
                mViewWindowManager.sendMessage2();
                mEditor.putString("mode", EYE_MODE_2).commit();

                Toast.makeText(getApplicationContext(), "夜间模式，再次点击可关闭", Toast.LENGTH_SHORT).show();
            }
            // Closing only hides the overlay; the service, its notification and the saved mode
            // stay until STOP_SELF arrives.
            if (TextUtils.equals(action, CLOSE_EYE_MODE)) {
                mViewWindowManager.sendHideMessage();
                Toast.makeText(getApplicationContext(), "已关闭，再次点击可开启", Toast.LENGTH_SHORT).show();
            }
            if (TextUtils.equals(action, STOP_SELF)) {
                stopSelf();
            }
        }
    };

}
