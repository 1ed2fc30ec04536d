/*
 * Initializes the shared image loader once with default settings; later calls find it already
 * initialized and do nothing.
 */
package com.dream.eyemode.app;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoaderHelper {

    public static void initImageLoader(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            // Passing the application context keeps the long-lived loader singleton from
            // referencing an activity.
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }
}
