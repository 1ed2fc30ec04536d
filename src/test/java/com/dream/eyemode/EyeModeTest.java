package com.dream.eyemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvatix.update.CalvatixUpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EyeModeTest {
    static final String UPDATE = "{\"versionCode\": 2, \"versionName\": \"1.1\", \"updateInfo\": \"修复\"}";
    static final String RECOMMEND = "{\"title\": \"推荐\", \"appName\": \"Reader\", \"icon\": \"http://pub.sfgj.org/icon.png\","
            + " \"content\": \"好用\", \"url\": \"http://pub.sfgj.org/download/reader.apk\"}";
    private final Host host = new Host();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer().json(TestServer.VERSION, "{\"versionCode\": 1}").json(TestServer.PLUGIN, "{}");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String mode() {
        return host.app.getSharedPreferences("eyeMode", Context.MODE_PRIVATE).getString("mode", null);
    }

    private int alpha(ViewGroupWindowManager overlay) {
        return overlay.getChildAt(0).getBackground().getAlpha();
    }

    @Test
    public void firstTapStartsEyeMode() {
        host.tap();
        assertTrue(server.requests.contains(TestServer.VERSION + "?channel=official"));
        assertNotNull(host.service);
        assertEquals("护眼模式，再次点击切换模式", ShadowToast.getTextOfLatestToast());
        assertEquals(OverlayService.EYE_MODE_1, mode());
        ViewGroupWindowManager overlay = host.service.get().mViewWindowManager;
        assertTrue(overlay.isAttachedToWindow());
        assertEquals(76, alpha(overlay), 2);
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("护眼模式", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("开启", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void secondTapSwitchesToNightMode() {
        host.tap();
        host.tap();
        assertTrue(host.activity.get().isFinishing());
        assertEquals(127, alpha(host.service.get().mViewWindowManager), 2);
        assertEquals("夜间模式，再次点击可关闭", ShadowToast.getTextOfLatestToast());
        assertEquals(OverlayService.EYE_MODE_2, mode());
    }

    @Test
    public void thirdTapFadesOutAndStopsTheService() {
        host.tap();
        host.tap();
        ViewGroupWindowManager overlay = host.service.get().mViewWindowManager;
        host.tap();
        assertTrue(host.activity.get().isFinishing());
        assertEquals(0, alpha(overlay));
        assertEquals("已关闭，再次点击可开启", ShadowToast.getTextOfLatestToast());
        assertNull(host.service);
        assertFalse(overlay.isAttachedToWindow());
        assertEquals("", mode());
    }

    @Test
    public void withoutNetworkMainActivityFinishes() {
        server.json(TestServer.VERSION, UPDATE);
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, false));
        host.tap();
        assertTrue(host.activity.get().isFinishing());
    }

    @Test
    public void hideCommendPluginLetsAnUpToDateAnswerFinish() {
        server.answer(TestServer.VERSION, 200, "{\"versionCode\": 1}".getBytes(), 500).json(TestServer.PLUGIN, RECOMMEND);
        host.tap();
        assertFalse(host.activity.get().isFinishing());
        host.activity.get().sendBroadcast(new Intent("hide_commend_plugin"));
        CalvatixUpdateManager.update(host.activity.get());
        Host.settle();
        assertTrue(host.activity.get().isFinishing());
    }
}
