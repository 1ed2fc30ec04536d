/*
 * Stand-in for ADBHelper (com.chrisplus.adbHelper), which installs APKs through the device's ADB daemon.
 * No registry serves it and no ADB daemon answers on this host: permission is never granted, nothing installs.
 */
package com.chrisplus.adbHelper;

import android.content.Context;

public class ADBHelper {
    public interface OnInstallListener {
        void onInstallResult(boolean success);
    }

    public static ADBHelper getInstance(Context context) {
        return new ADBHelper();
    }

    /** No ADB daemon to ask: the permission is refused. */
    public boolean grantSyncAdbPermission() {
        return false;
    }

    /** Nothing can install here: the listener, when given, hears a failure. */
    public void installAPK(Context context, String path, OnInstallListener listener) {
        if (listener != null) {
            listener.onInstallResult(false);
        }
    }
}
