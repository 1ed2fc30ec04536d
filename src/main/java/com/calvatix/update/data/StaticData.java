/*
 * Lazily created singleton that caches the screen width and scales sizes from a 1280-pixel-wide
 * design to this screen.
 */
package com.calvatix.update.data;

import android.content.Context;

public class StaticData {
    private static StaticData sInstance;
    private final int mScreenWidth;

    private StaticData(Context context) {
        mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    public static synchronized StaticData getInstance(Context context) {
        if (sInstance == null) {
            // Only the first caller's context is used; later contexts are ignored.
            sInstance = new StaticData(context);
        }
        return sInstance;
    }

    /** 按 1280 像素宽的设计稿换算到本屏宽度 */
    public int getNumberWidth(int width) {
        // Multiplying before dividing keeps integer precision; for example, width 30 on a
        // 1920-pixel screen gives 30*1920/1280 = 45.
        return width * mScreenWidth / 1280;
    }
}
