package com.dream.eyemode;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.StringJoiner;

/** Starts the app as a user does, in its host, against the server stand-in; stubs/start runs it. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        TestServer.tls(Integer.parseInt(System.getProperty("pub.port")));
        Host host = new Host();
        host.installer();
        ViewGroupWindowManager overlay = null;
        for (int tap = 1; tap <= Integer.parseInt(System.getProperty("taps", "1")); tap++) {
            host.tap();
            StringBuilder line = new StringBuilder("tap " + tap + ": mode=\"" + host.app.getSharedPreferences("eyeMode", 0).getString("mode", "") + "\"");
            if (host.service != null) overlay = host.service.get().mViewWindowManager;
            if (overlay != null) line.append(" alpha=").append(overlay.getChildAt(0).getBackground().getAlpha());
            line.append(" service=").append(host.service != null ? "running" : "stopped");
            line.append(" toast=\"").append(ShadowToast.getTextOfLatestToast()).append('"');
            if (host.service != null) {
                Notification n = shadowOf(host.service.get()).getLastForegroundNotification();
                line.append(" notification=\"").append(n.extras.getString(Notification.EXTRA_TITLE)).append(" / ")
                        .append(n.extras.getString(Notification.EXTRA_TEXT)).append('"');
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (!dialog.isShowing()) continue;
                StringJoiner texts = new StringJoiner(" | ", dialog instanceof AlertDialog ? " update=\"" : " recommendation=\"", "\"");
                for (View view : Host.views(dialog.getWindow().getDecorView(), new ArrayList<>())) {
                    if (view instanceof TextView && !(view instanceof Button) && view.isShown()) texts.add(((TextView) view).getText());
                }
                line.append(texts);
            }
            System.out.println(line.append(" finished=").append(host.activity.get().isFinishing()));
        }
    }
}
