/*
 * Hosts the two processing steps, crop then effect, as pages of a NonSwipeViewPager whose page
 * index equals the STEPS ordinal. onCreate reads the image path and optional item from the intent
 * and shows a progress dialog. It then polls every 200 ms until the crop page's fragment exists
 * and asks it to auto-detect on the image. startEffectStep moves to the effect page and hands it
 * the item and bitmap. Back goes one page back or, from the crop page, releases it and finishes.
 */
package com.dravatro.kingscanner.ui.processing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.data.ScanItem;
import com.dravatro.kingscanner.ui.BaseActivity;
import com.dravatro.kingscanner.ui.custom.NonSwipeViewPager;

public class ProcessingActivity extends BaseActivity {
    enum STEPS {
        CROP,
        EFFECT
    }

    private ScanItem mItem;

    private String path;
    private NonSwipeViewPager viewPager;
    private Handler handler = new Handler();
    /**
     * Retries until the pager has attached the crop fragment, since getCurrentFragment returns
     * null before that.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            CropFragment fragment = (CropFragment) getCurrentFragment();
            if (fragment != null) {
                fragment.autoDetectImage(path);
            } else {
                handler.postDelayed(runnable, 200);
            }
        }
    };

    /**
     * Looks up the fragment by the tag FragmentPagerAdapter assigns, built from the pager id and
     * position. Returns null if that page has not been created yet.
     */
    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + viewPager.getCurrentItem());
    }

    @Override
    public void onBackPressed() {
        int index = viewPager.getCurrentItem();
        Fragment fragment = getCurrentFragment();
        if (index == 0) {
            if (fragment instanceof CropFragment) {
                ((CropFragment) fragment).release();
            }
            finish();
        } else {
            viewPager.setCurrentItem(index - 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_processing);

        Intent intent = getIntent();
        this.path = intent.getStringExtra("extra_image_internal_path");
        mItem = (ScanItem) intent.getSerializableExtra("extra_item");

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new ProcessViewPagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(0);
        showProgressDialog(null);

        // Posted, so the first attempt runs on the UI thread after onCreate returns.
        viewPager.post(runnable);
    }

    public void startEffectStep(Bitmap originalBitmap) {
        // Switching first makes the effect fragment current, so the lookup finds it.
        viewPager.setCurrentItem(STEPS.EFFECT.ordinal());
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof EffectFragment) {
            ((EffectFragment) fragment).startEffect(mItem, originalBitmap);
        }
    }

    private class ProcessViewPagerAdapter extends FragmentPagerAdapter {
        public ProcessViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Positions map directly onto STEPS, so the enum order is the page order.
            STEPS step = STEPS.values()[position];
            switch (step) {
                case CROP:
                    fragment = new CropFragment();
                    break;
                case EFFECT:
                    fragment = new EffectFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return STEPS.values().length;
        }
    }
}
