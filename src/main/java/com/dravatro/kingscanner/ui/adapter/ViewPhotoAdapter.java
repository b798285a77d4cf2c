/*
 * Supplies ViewPager pages, each a zoomable PhotoView showing one image from a stored file path.
 * instantiateItem inflates the page, starts loading the image, adds the view to the container and
 * returns the view itself as the page key. isViewFromObject matches that key by identity, and
 * destroyItem removes it. setData replaces the paths and notifies the pager.
 */
package com.dravatro.kingscanner.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.util.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;

public class ViewPhotoAdapter extends PagerAdapter {
    private Context context;
    /**
     * Filled only by setData, which copies the caller's entries.
     */
    private List<String> imageUris = new ArrayList<>();

    private LayoutInflater layoutInflater;

    private ImageLoaderUtils imageLoaderUtils;

    public ViewPhotoAdapter(Context context) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoaderUtils = ImageLoaderUtils.getInstance();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, and the cast requires photo_item's
        // root to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }

    @Override
    public int getCount() {
        return imageUris.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = layoutInflater.inflate(R.layout.photo_item, container, false);
        PhotoView photoView = itemView.findViewById(R.id.photoView);
        // Allows zooming up to twenty times the fitted size.
        photoView.setMaximumScale(20.0f);

        String imageUri = imageUris.get(position);
        // The path is wrapped in the loader's file scheme, and false is passed in the same flag
        // where PageAdapter passes hasLoadAnimation.
        imageLoaderUtils.displayImage(photoView, ImageDownloader.Scheme.FILE.wrap(imageUri), false);

        container.addView(itemView);

        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * A null argument leaves the pager with no pages.
     */
    public void setData(List<String> uris) {
        imageUris.clear();
        if (uris != null) {
            imageUris.addAll(uris);
        }
        notifyDataSetChanged();
    }
}
