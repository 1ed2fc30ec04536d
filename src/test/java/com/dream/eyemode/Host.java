package com.dream.eyemode;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.calvatix.update.thread.ThreadPool;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** The part of a phone that Robolectric leaves to the caller: what a tap on the launcher icon sets going. */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> activity;
    ServiceController<OverlayService> service;
    private boolean resumed;

    /** Lets a package installer resolve APK install intents. */
    void installer() throws Exception {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("application/vnd.android.package-archive");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(installer);
        pm.addIntentFilterForActivity(installer, filter);
    }

    /** Opens MainActivity as the launcher does; a finished one from the tap before goes away first. */
    void tap() {
        if (activity != null && activity.get().isFinishing()) {
            if (resumed) activity.pause().stop();
            activity.destroy();
        }
        activity = Robolectric.buildActivity(MainActivity.class).create();
        resumed = !activity.get().isFinishing();
        if (resumed) activity.start().resume();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && service == null) {
            service = Robolectric.buildService(OverlayService.class, started).create();
            running(true);
        }
        settle();
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            running(false);
        }
    }

    private void running(boolean on) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, OverlayService.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(on ? Collections.singletonList(info) : Collections.emptyList());
    }

    static List<View> views(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /** Runs the main looper, time going on, until the background threads and the looper have been idle a while. */
    static void settle() {
        ThreadPoolExecutor pool;
        try {
            Field field = ThreadPool.class.getDeclaredField("EXECUTOR");
            field.setAccessible(true);
            pool = (ThreadPoolExecutor) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        int[] quiet = {0};
        waitFor(() -> {
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet[0] = idle ? quiet[0] + 1 : 0;
            return quiet[0] >= 5;
        });
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier condition) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            main.idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
