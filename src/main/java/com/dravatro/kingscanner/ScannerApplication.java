/*
 * Sets up process-wide state when the app starts: the OpenCV native library loads with the class,
 * multidex is installed, and the application keeps itself as a static instance. It then configures
 * the image loader and has ItemStore create the root folder.
 */
package com.dravatro.kingscanner;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dravatro.kingscanner.data.ItemStore;

public class ScannerApplication extends MultiDexApplication {
    static {
        // Runs once when the class loads, before any lifecycle callback.
        System.loadLibrary("opencv_java3");
    }

    private static ScannerApplication instance;

    public static ScannerApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        // Images cache in memory and on disk and are downsampled by powers of two.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());

        ItemStore.getInstance().ensureRootFolder();
    }
}
