package com.dravatro.kingscanner.util;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.e.a.b.d_2;
import com.dravatro.kingscanner.R;

public class ImageLoader {

    private static ImageLoader instance;
    private d_2 loader;

    /**
     * Protected, so subclasses can be built, but getInstance always creates a plain ImageLoader.
     */
    protected ImageLoader() {
        loader = d_2.a();
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void displayImage(final ImageView imageView, String url, final boolean animate) {
        loader.a(url, imageView, new com.e.a.b.f.c() {

            @Override
            public void a(String uri, View view, Bitmap loadedImage) {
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
