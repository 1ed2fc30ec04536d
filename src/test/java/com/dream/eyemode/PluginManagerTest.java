package com.dream.eyemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    private static final byte[] APK = "the recommended apk".getBytes(StandardCharsets.UTF_8);
    private final Host host = new Host();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer().json(TestServer.VERSION, EyeModeTest.UPDATE).json(TestServer.PLUGIN, EyeModeTest.RECOMMEND)
                .answer("/download/reader.apk", 200, APK, 0);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static Dialog recommendation() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!(dialog instanceof AlertDialog)) return dialog;
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void recommendationShowsAndKeepsMainActivityOpen() {
        server.answer(TestServer.VERSION, 200, "{\"versionCode\": 1}".getBytes(), 500);
        host.tap();
        Dialog dialog = recommendation();
        assertTrue(dialog.isShowing());
        assertEquals("推荐", text(dialog, R.id.calvatix_adv_dialog_title));
        assertEquals("Reader", text(dialog, R.id.calvatix_adv_dialog_app_name));
        assertEquals("好用", text(dialog, R.id.calvatix_adv_dialog_content));
        assertTrue(server.requests.contains("/api/plugin?package=com.dream.eyemode&channel=official"));
        Host.waitFor(() -> server.saw("/icon.png"));
        assertFalse(host.activity.get().isFinishing());
    }

    @Test
    public void downloadSavesAndInstallsTheApp() throws Exception {
        host.installer();
        host.tap();
        Dialog dialog = recommendation();
        dialog.findViewById(R.id.calvatix_adv_dialog_download_btn).performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.calvatix_adv_dialog_operation_linear).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.calvatix_adv_dialog_progress_linear).getVisibility());
        Host.settle();
        ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.calvatix_adv_dialog_progress_bar);
        assertEquals(APK.length, bar.getProgress());
        assertEquals(APK.length, bar.getMax());
        File apk = new File(host.app.getFilesDir(), "reader.apk");
        assertEquals(APK.length, apk.length());
        Intent install = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelKeepsMainActivityWhileTheUpdateDialogIsUp() {
        host.tap();
        recommendation().findViewById(R.id.calvatix_adv_dialog_cancel_btn).performClick();
        Host.settle();
        assertFalse(recommendation().isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(host.activity.get().isFinishing());
    }

    @Test
    public void cancelFinishesMainActivityWhenNoUpdateDialogIsUp() {
        server.answer(TestServer.VERSION, 200, "{\"versionCode\": 1}".getBytes(), 500);
        host.tap();
        recommendation().findViewById(R.id.calvatix_adv_dialog_cancel_btn).performClick();
        Host.settle();
        assertFalse(recommendation().isShowing());
        assertTrue(host.activity.get().isFinishing());
    }

    @Test
    public void nothingRecommendedShowsNoDialog() {
        server.json(TestServer.PLUGIN, "{}");
        host.tap();
        assertTrue(server.saw(TestServer.PLUGIN));
        assertNull(recommendation());
    }

    @Test
    public void aFailingServerShowsNoDialog() {
        server.answer(TestServer.PLUGIN, 500, EyeModeTest.RECOMMEND.getBytes(StandardCharsets.UTF_8), 0);
        host.tap();
        assertNull(recommendation());
    }

    @Test
    public void destroyedBeforeTheAnswerShowsNoDialog() {
        server.answer(TestServer.PLUGIN, 200, EyeModeTest.RECOMMEND.getBytes(StandardCharsets.UTF_8), 500);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        activity.pause().stop().destroy();
        Host.settle();
        assertTrue(server.saw(TestServer.PLUGIN));
        assertNull(recommendation());
    }
}
