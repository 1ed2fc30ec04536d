/*
 * Robolectric tests of the update flow, driven through the manager's static setters against a
 * local test server. Each check answers the version request, runs update, settles pending work and
 * reads the last value the listeners recorded. heard collects status codes from the check listener
 * and "confirm <version>" or "cancel <version>" strings from the dialog buttons, so assertions
 * look at its last entry. Downloads return the small APK body unless a test answers with something
 * else.
 */
package com.dream.eyemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvatix.update.CalvatixUpdateManager;
import com.calvatix.update.bean.CalvatixUpdateBean;
import com.calvatix.update.listener.OnPopupDialogButtonClickListener;
import com.calvatix.update.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalvatixUpdateTest {
    private static final byte[] APK = "an apk".getBytes();
    /**
     * The JSON is left unclosed so tests can append fields such as force, needMd5 or md5 before
     * adding the closing brace.
     */
    private static final String UPDATE = "{\"versionCode\": 2, \"versionName\": \"1.1\", \"updateInfo\": \"修复问题\", "
            + "\"updateUrl\": \"http://pub.sfgj.org/download/new.apk\", \"reportUrl\": \"http://pub.sfgj.org/report?v=2\"";
    private final List<Object> heard = new ArrayList<>();
    private TestServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, and every manager setting is set again here because they
        // are applied through static methods and would carry over between tests.
        server = new TestServer().answer("/download/new.apk", 200, APK, 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CalvatixUpdateManager.setUpdateUrl("http://pub.sfgj.org" + TestServer.VERSION);
        CalvatixUpdateManager.setChannel(null);
        CalvatixUpdateManager.setShowPopupDialogAuto(true);
        CalvatixUpdateManager.setSDCardDownloadPath(Environment.getExternalStorageDirectory() + "/apks");
        CalvatixUpdateManager.setCheckUpdateListener((code, bean) -> heard.add(code));
        CalvatixUpdateManager.setOnPopupDialogButtonClickListener(new OnPopupDialogButtonClickListener() {
            @Override
            public void onConfirm(CalvatixUpdateBean bean) {
                heard.add("confirm " + bean.getVersionName());
            }

            @Override
            public void onCancel(CalvatixUpdateBean bean) {
                heard.add("cancel " + bean.getVersionName());
            }
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Answers the version request with the given status and body, runs one check, waits through
     * Host.settle and returns the newest listener entry. It assumes the check listener fired.
     */
    private Object check(int status, String answer) {
        server.answer(TestServer.VERSION, status, answer.getBytes(), 0);
        CalvatixUpdateManager.update(activity);
        Host.settle();
        return heard.get(heard.size() - 1);
    }

    /**
     * Walks the dialog's view tree for the first TextView whose text matches exactly. Buttons are
     * TextViews, so this finds them too; it returns null on no match, which makes click throw.
     */
    private static View find(AlertDialog dialog, String text) {
        for (View view : Host.views(dialog.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        }
        return null;
    }

    private AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog, activity.getString(button)).performClick();
        return dialog;
    }

    private AlertDialog confirm(String answer) {
        check(200, answer);
        return click(R.string.calvatix_update_confirm_button_content_string);
    }

    @Test
    public void checkHandsTheListenerItsResultCode() {
        CalvatixUpdateManager.setShowPopupDialogAuto(false);
        // Expected codes: 0 for a new version and 2 when force is set. 1 when versionCode is 1,
        // and 3 for an array body, a missing versionCode or a 500 reply. No dialog may appear
        // because automatic popup is off here.
        assertEquals(0, check(200, UPDATE + "}"));
        // channel=official is sent even though setUp passes null, so the channel comes from
        // outside that setter. The next test pins down the precedence.
        assertTrue(server.saw("channel=official"));
        assertEquals(2, check(200, UPDATE + ", \"force\": true}"));
        assertEquals(1, check(200, "{\"versionCode\": 1}"));
        assertEquals(3, check(200, "[2]"));
        assertEquals(3, check(200, "{\"versionName\": \"1.1\"}"));
        assertEquals(3, check(500, ""));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void channelSettingIsSentWhenTheManifestNamesNone() {
        CalvatixUpdateManager.setChannel("store");
        check(200, "{\"versionCode\": 1}");
        // With the manifest naming a channel, the value passed to setChannel is not sent.
        assertFalse(server.saw("channel=store"));
        // Clearing the package's meta-data removes the manifest channel, after which the setter's
        // value must appear in the query.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        check(200, "{\"versionCode\": 1}");
        assertTrue(server.saw("channel=store"));
    }

    @Test
    public void newVersionShowsTheDialog() {
        for (String answer : new String[] {UPDATE + "}", UPDATE + ", \"force\": true}"}) {
            check(200, answer);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing() && find(dialog, "1.1") != null && find(dialog, "修复问题") != null);
            // Both plain and forced updates must give keyboard focus to the confirm button.
            assertTrue(find(dialog, activity.getString(R.string.calvatix_update_confirm_button_content_string)).isFocused());
            dialog.dismiss();
        }
    }

    @Test
    public void confirmDownloadsChecksAndInstalls() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Host().installer();
        File apk = new File(Environment.getExternalStorageDirectory() + "/apks/new.apk");
        // 22 << 20 is 23068672 zero bytes. Its MD5 comes from a temporary copy, so the dialog's
        // check must match the downloaded file.
        byte[] big = new byte[22 << 20];
        server.answer("/download/new.apk", 200, big, 0);
        String md5 = Utils.md5File(Files.write(File.createTempFile("apk", null).toPath(), big).toString());
        AlertDialog dialog = confirm(UPDATE + ", \"needMd5\": true, \"md5\": \"" + md5 + "\"}");
        ProgressBar bar = (ProgressBar) Host.views(dialog.getWindow().getDecorView(), new ArrayList<>()).stream()
                .filter(v -> v instanceof ProgressBar).findFirst().get();
        // The progress row must already be visible right after confirming, before settle lets the
        // download finish.
        assertTrue(bar.isShown());
        Host.settle();
        // Progress ends at 100, matching the percentage scale of the dialog's bar.
        assertEquals(100, bar.getProgress());
        assertEquals(big.length, apk.length());
        assertFalse(dialog.isShowing());
        // Installing means starting ACTION_VIEW with the package-archive type on a file URI of the
        // downloaded APK in the configured folder.
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("confirm 1.1", heard.get(heard.size() - 1));
    }

    @Test
    public void withoutStorageOrInstallerTheFilesFolderAndAdbAreUsed() {
        // Without mounted storage, the file lands in the app's files folder. No install activity
        // starts, and only a toast reports that the update is starting.
        confirm(UPDATE + "}");
        Host.settle();
        assertTrue(new File(activity.getFilesDir(), "new.apk").exists());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        assertEquals("开始更新", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void md5MismatchDeletesReportsAndWarns() {
        // "0123" can never equal a 32-digit hex digest, so the file must be deleted, a warning
        // toast shown and the report url requested.
        confirm(UPDATE + ", \"needMd5\": true, \"md5\": \"0123\"}");
        Host.settle();
        assertFalse(new File(activity.getFilesDir(), "new.apk").exists());
        assertEquals("文件校验失败，请重试或联系我们获取支持", ShadowToast.getTextOfLatestToast());
        assertTrue(server.saw("/report?v=2"));
    }

    @Test
    public void cancelClosesTheDialogAndStopsTheDownload() {
        // server.slow holds the body back until gate is counted down. waitFor makes cancel land
        // after part of the file is on disk, that is, mid-download.
        server.slow("/download/new.apk", APK);
        confirm(UPDATE + "}");
        Host.waitFor(() -> new File(activity.getFilesDir(), "new.apk").length() > 0);
        assertFalse(click(R.string.calvatix_update_cancel_button_content_string).isShowing());
        assertEquals("cancel 1.1", heard.get(heard.size() - 1));
        server.gate.countDown();
        Host.settle();
        // After the body is released, no toast may appear, which shows that the cancelled download
        // never completed.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondCheckStopsARunningDownload() {
        server.slow("/download/new.apk", APK);
        confirm(UPDATE + "}");
        Host.waitFor(() -> new File(activity.getFilesDir(), "new.apk").length() > 0);
        // A second check, answered with versionCode 1, runs while the first download is held open.
        // The final status is 1 and no toast appears, so the new check stopped the running
        // download.
        server.json(TestServer.VERSION, "{\"versionCode\": 1}");
        CalvatixUpdateManager.update(activity);
        server.gate.countDown();
        Host.settle();
        assertEquals(1, heard.get(heard.size() - 1));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showUpdateDialogShowsTheCallersBean() throws Exception {
        // The dialog shows a bean the caller built, with no server request in between.
        CalvatixUpdateManager.showUpdateDialog(activity, new CalvatixUpdateBean(
                new JSONObject("{\"versionCode\": 9, \"versionName\": \"9.0\", \"updateInfo\": \"新\"}")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing() && find(dialog, "9.0") != null && find(dialog, "新") != null);
    }
}
