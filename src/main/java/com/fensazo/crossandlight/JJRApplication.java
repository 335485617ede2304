/*
 * Application subclass that, at process start, stores the application context in a static field
 * and initialises the shared image loader so that memory and disk caching are on by default.
 */
package com.fensazo.crossandlight;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class JJRApplication extends Application {

    /**
     * Set in onCreate; getAppContext returns null if it is called before that.
     */
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .build();
        // Must run before any ImageLoader.getInstance().displayImage call, such as the image loads
        // in the fragments.
        ImageLoader.getInstance().init(config);
    }

    public static Context getAppContext() {
        return mContext;
    }
}
