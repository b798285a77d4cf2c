/*
 * Drives MainActivity's document screen the way a user does. It scans pages through AppTestCase's
 * camera helpers and opens a document. It then checks page numbering, opening pages in
 * ViewPhotoActivity, reordering by drag and deleting selected pages. Each check compares what the
 * screen shows with what ItemStore holds, after settle has let the background work land.
 */
package com.dravatro.kingscanner.ui.main;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dravatro.kingscanner.AppTestCase;
import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.data.ScanItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DocumentJobsTest extends AppTestCase {

    /**
     * A scanned document of two pages, open on the document page.
     */
    static ScanItem openTwoPageDocument(MainActivity main, String name) throws Exception {
        // The first scan lands in the root list at row 0. Tapping that row opens the document, so
        // the next takeImage adds a second page to it rather than making a new document.
        scan(main, name);
        click(row(main, R.id.recyclerViewDoc, 0));
        cropAndSave(main, takeImage(main));
        // Each test starts on a fresh store, so the only document under the root is at index 0.
        return store().listChildren(0, 1, null).get(0);
    }

    private static String pageNumber(MainActivity main, int position) {
        // Page numbers are counted from 1 and shown with two digits, so position 0 shows 01.
        return ((TextView) row(main, R.id.recyclerView, position).findViewById(R.id.tvPageNumber)).getText().toString();
    }

    private static ViewPhotoActivity viewPage(MainActivity main, int position) {
        click(row(main, R.id.recyclerView, position));
        // Robolectric records the start instead of launching it, so the viewer is built by hand
        // from the recorded intent. That intent carries the tapped position, which the ViewPager
        // must open at.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(position, intent.getIntExtra("extra_target_position", -1));
        ViewPhotoActivity photo = Robolectric.buildActivity(ViewPhotoActivity.class, intent).setup().get();
        settle();
        assertEquals(position, ((ViewPager) photo.findViewById(R.id.viewPager)).getCurrentItem());
        return photo;
    }

    @Test
    public void documentShowsNumberedPagesThatOpenInViewer() throws Exception {
        MainActivity main = startMain();
        scan(main, "Letter");
        click(row(main, R.id.recyclerViewDoc, 0));
        assertEquals("Letter", title(main));
        assertEquals("01", pageNumber(main, 0));
        // With a single page the viewer hides its page indicator; with two pages it shows it.
        assertEquals(View.GONE, viewPage(main, 0).findViewById(R.id.indicator).getVisibility());

        cropAndSave(main, takeImage(main));
        assertEquals("02", pageNumber(main, 1));
        ViewPhotoActivity photo = viewPage(main, 1);
        // The viewer receives the whole document's list of page images, not only the tapped page.
        assertEquals(2, photo.getIntent().getStringArrayListExtra("extra_image_uri_list").size());
        assertEquals(View.VISIBLE, photo.findViewById(R.id.indicator).getVisibility());

        // Back from a document returns to the root list, whose title is the app name, with the one
        // document still there.
        main.onBackPressed();
        assertEquals("King Scanner", title(main));
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.recyclerViewDoc)).getAdapter().getItemCount());
    }

    /**
     * Long-presses a page and drags it, as a finger does, a quarter past the other page's place
     * (a drop target is taken only once the dragged page passes its edge), then lifts.
     */
    private static void drag(MainActivity main, int from, int to) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        View a = list.findViewHolderForAdapterPosition(from).itemView;
        View b = list.findViewHolderForAdapterPosition(to).itemView;
        // The drag starts at the centre of the dragged page and moves in ten steps of an eighth of
        // the gap each. It ends 10/8, a quarter past the other page's place.
        float x = a.getLeft() + a.getWidth() / 2f, y = a.getTop() + a.getHeight() / 2f;
        float dx = (b.getLeft() - a.getLeft()) / 8f, dy = (b.getTop() - a.getTop()) / 8f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger stays down 50 ms beyond the long-press timeout so the touch counts as a long
        // press that starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i, y + dy * i, 0));
            // Each move is followed by 20 ms of looper time so the drag handling runs between
            // moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx * 10, y + dy * 10, 0));
        settle();
    }

    private static String cover(ScanItem document) {
        // Reads the cover from the store, because the item passed in was read before the change.
        return store().get(1, document.id).imageUri;
    }

    @Test
    public void reorderSavesDraggedOrderAndBackLeavesWithoutSaving() throws Exception {
        MainActivity main = startMain();
        ScanItem document = openTwoPageDocument(main, "Contract");
        List<ScanItem> pages = store().listPages(document);

        clickMenu(main, R.id.action_reorder);
        // Reorder mode hides the take-image button; leaving the mode with back shows it again, as
        // checked below.
        assertEquals(View.GONE, main.findViewById(R.id.ivTakeImage).getVisibility());
        drag(main, 0, 1);
        clickMenu(main, R.id.action_save_reorder);
        List<ScanItem> saved = store().listPages(document);
        // Saving renumbers the pages from 1 and makes the new first page the document's cover.
        assertEquals(pages.get(1).imageUri, saved.get(0).imageUri);
        assertEquals(1, saved.get(0).itemPosition);
        assertEquals(2, saved.get(1).itemPosition);
        assertEquals(pages.get(1).imageUri, cover(document));
        assertFalse(menu(main).findItem(R.id.action_save_reorder).isVisible());
        // A tap opens the page where it now stands, though only the page numbers were redrawn.
        viewPage(main, 1);

        clickMenu(main, R.id.action_reorder);
        drag(main, 0, 1);
        // Back in reorder mode leaves without saving. The second drag is dropped, the order from
        // the first save stays, and the title returns to the document's name.
        main.onBackPressed();
        settle();
        assertEquals(pages.get(1).imageUri, store().listPages(document).get(0).imageUri);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivTakeImage).getVisibility());
        assertTrue(menu(main).findItem(R.id.action_reorder).isVisible());
        assertEquals("Contract", title(main));
    }

    @Test
    public void selectedPageIsDeletedWithItsFileAfterConfirmation() throws Exception {
        MainActivity main = startMain();
        ScanItem document = openTwoPageDocument(main, "Invoice");
        List<ScanItem> pages = store().listPages(document);

        // A long press starts selection with the pressed page, and the title shows the selected
        // count.
        longClick(row(main, R.id.recyclerView, 0));
        assertEquals("1 selected", title(main));
        clickMenu(main, R.id.action_select_all);
        assertEquals("2 selected", title(main));
        clickMenu(main, R.id.action_deselect_all);
        // After deselect all, this tap selects only page 0, the page to delete.
        click(row(main, R.id.recyclerView, 0));
        clickMenu(main, R.id.action_delete);
        clickInDialog(R.id.tvRight);

        assertEquals(1, store().listPages(document).size());
        // The deleted page's file is removed and the other page's file kept. The remaining page
        // becomes the cover, and the document's count drops to 1.
        assertFalse(new File(pages.get(0).imageUri).exists());
        assertTrue(new File(pages.get(1).imageUri).exists());
        assertEquals(1, store().get(1, document.id).childCount);
        assertEquals(pages.get(1).imageUri, cover(document));
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }
}
