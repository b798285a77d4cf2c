/*
 * Shows a scan's images in a swipeable pager, opened at a chosen page, with the scan's name as the
 * toolbar title. All input comes from the launching intent: the parent ScanItem, the list of image
 * URI strings for the adapter, and the start position. The dot indicator is tied to the pager and
 * the adapter's data, and is hidden when there is only one image or none.
 */
package com.dravatro.kingscanner.ui.main;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.data.ScanItem;
import com.dravatro.kingscanner.ui.BaseActivity;
import com.dravatro.kingscanner.ui.adapter.ViewPhotoAdapter;

import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class ViewPhotoActivity extends BaseActivity {
    private ViewPager viewPager;
    private CircleIndicator indicator;
    private ViewPhotoAdapter adapter;
    /**
     * Page to open, taken from "extra_target_position" and defaulting to 0 when the extra is
     * absent.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_photo);
        viewPager = findViewById(R.id.viewPager);
        indicator = findViewById(R.id.indicator);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        adapter = new ViewPhotoAdapter(this);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        // Passing the indicator's observer to the adapter keeps the dot count in step whenever the
        // adapter's data changes, including the setData call below.
        adapter.registerDataSetObserver(indicator.getDataSetObserver());

        // The code reads the scan's name and the list's size directly, so the launcher must supply
        // both "extra_parent_item" and "extra_image_uri_list".
        ScanItem scanItem = (ScanItem) getIntent().getSerializableExtra("extra_parent_item");
        String title = scanItem.name;
        getSupportActionBar().setTitle(title);

        position = getIntent().getIntExtra("extra_target_position", 0);
        List<String> uriList = getIntent().getStringArrayListExtra("extra_image_uri_list");
        adapter.setData(uriList);
        // The dots appear only when there are at least two pages to swipe between. For example, a
        // list of 1 hides them and a list of 3 shows three dots.
        if (uriList.size() < 2) {
            indicator.setVisibility(View.GONE);
        } else {
            indicator.setVisibility(View.VISIBLE);
        }
        // Setting the page is posted to run later on the UI thread, after onCreate returns, rather
        // than being called straight after setData.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(position);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate acts the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
