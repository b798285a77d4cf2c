/*
 * Keeps one shared wrapper around the Universal Image Loader singleton and loads a URL into an
 * ImageView through it. getInstance creates the wrapper on its first call and reuses it after
 * that. displayImage hands the work to the loader and can add a zoom-in animation once the bitmap
 * has arrived.
 */
package com.dravatro.kingscanner.util;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dravatro.kingscanner.R;

public class ImageLoaderUtils {

    /**
     * The test base clears this field by reflection under the name instance between tests, so
     * renaming it breaks that reset.
     */
    private static ImageLoaderUtils instance;
    private ImageLoader loader;

    /**
     * Protected, so subclasses can be built, but getInstance always creates a plain ImageLoaderUtils.
     */
    protected ImageLoaderUtils() {
        loader = ImageLoader.getInstance();
    }

    public static ImageLoaderUtils getInstance() {
        if (instance == null) {
            instance = new ImageLoaderUtils();
        }
        return instance;
    }

    public void displayImage(final ImageView imageView, String url, final boolean animate) {
        // The loader fetches the bitmap and sets it on the view itself. The listener only adds the
        // optional animation after loading completes.
        loader.displayImage(url, imageView, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                // Animates the imageView passed in, not the view argument, and only when animate
                // is true.
                if (animate) {
                    Animation animation = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.zoom_out_from_top_left);
                    imageView.startAnimation(animation);
                }
            }
        });
    }
}
