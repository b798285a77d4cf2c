/*
 * Drives the move and copy flow end to end. A selection on MainActivity opens TargetActivity
 * through its menu, and the test picks a destination there. The target's result intent is then fed
 * back to MainActivity, and the store is checked. openTarget and finishTarget must be used as a
 * pair around each target: the first only peeks at the started intent, and the second takes it
 * when it delivers the result. Rows are either made through the UI or inserted straight into the
 * store with add. Type 0 items show as folders, type 1 as documents and type 2 as pages of their
 * parent.
 */
package com.dravatro.kingscanner.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.dravatro.kingscanner.AppTestCase;
import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.data.ScanItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TargetActivityTest extends AppTestCase {

    /**
     * Taps the move or copy menu item on the selection and builds the TargetActivity it starts.
     */
    private static TargetActivity openTarget(MainActivity main, int menuId, int action, int type) {
        clickMenu(main, menuId);
        // Peeking leaves the start record in place, so finishTarget can later take the same record
        // and answer it.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        // The move menu puts action 0 in the intent and the copy menu puts action 1. The type
        // extra is 1 for folder or document selections and 2 for page selections in these tests,
        // so it does not follow the ScanItem type.
        assertEquals(action, intent.getIntExtra("extra_target_action", -1));
        assertEquals(type, intent.getIntExtra("extra_target_type", -1));
        // setup runs the lifecycle up to resumed, and settle then lets queued work run before any
        // rows are looked up.
        TargetActivity target = Robolectric.buildActivity(TargetActivity.class, intent).setup().get();
        settle();
        return target;
    }

    /**
     * Checks that the target finished with RESULT_OK and hands its result to the main screen.
     */
    private static void finishTarget(MainActivity main, TargetActivity target) {
        // Settles first so that work queued by the last click has run before isFinishing and the
        // result code are read.
        settle();
        assertTrue(target.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(target).getResultCode());
        // get removes the record that openTarget only peeked at, and receiveResult needs that
        // intent to route the target's result intent back to MainActivity.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(target).getResultIntent());
        settle();
    }

    private static ScanItem add(int type, long parentId, String name) {
        ScanItem item = new ScanItem(type);
        item.parentId = parentId;
        item.name = name;
        // The image path only has to differ per name; add writes no file there.
        item.imageUri = "/nowhere/" + name + ".jpg";
        item.dateCreated = System.currentTimeMillis();
        // insert returns the new id, and the row is read back so the caller gets the stored form
        // of the item.
        item.id = store().insert(item);
        return store().get(type, item.id);
    }

    /**
     * Items held by the test go stale after moves; rereading by type and id picks up the current
     * parentId, childCount and itemPosition.
     */
    private static ScanItem reread(ScanItem item) {
        return store().get(item.getType(), item.id);
    }

    @Test
    public void movesDocumentIntoFolderMadeInTarget() throws Exception {
        MainActivity main = startMain();
        scan(main, "Receipt");
        clickMenu(main, R.id.action_new_folder);
        enterName("Bills");
        // Receipt sits in the root next to the new folder Bills; the long-click selects it, and it
        // is moved as a document with type extra 1.
        longClick(rowNamed(main, R.id.recyclerViewDoc, "Receipt"));

        TargetActivity target = openTarget(main, R.id.action_move, 0, 1);
        // The move-here control starts disabled when the target first opens.
        assertFalse(target.findViewById(R.id.tvMoveHere).isEnabled());
        click(rowNamed(target, R.id.recyclerViewFolder, "Bills"));
        assertEquals("Bills", target.getSupportActionBar().getTitle().toString());
        // A folder made inside the target appears in its list at once and can be opened as the
        // destination.
        clickMenu(target, R.id.action_new_folder);
        enterName("2024");
        click(rowNamed(target, R.id.recyclerViewFolder, "2024"));
        click(target.findViewById(R.id.tvMoveHere));
        finishTarget(main, target);

        // Main's root document list is now empty, and the store holds root, Bills, 2024, Receipt
        // in that nesting, with 2024 counting one child.
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.recyclerViewDoc)).getAdapter().getItemCount());
        ScanItem bills = store().listChildren(0, 0, null).get(0);
        ScanItem year = store().listChildren(bills.id, 0, null).get(0);
        assertEquals(1, year.childCount);
        assertEquals("Receipt", store().listChildren(year.id, 1, null).get(0).name);
    }

    @Test
    public void movesPagesIntoSearchedDocumentAndRemovesEmptiedSource() throws Exception {
        MainActivity main = startMain();
        scan(main, "Draft");
        scan(main, "Final");
        click(rowNamed(main, R.id.recyclerViewDoc, "Draft"));
        // Row 0 inside Draft is its only page, so the target type is 2 and a document row is the
        // pick.
        longClick(row(main, R.id.recyclerView, 0));

        TargetActivity target = openTarget(main, R.id.action_move, 0, 2);
        clickMenu(target, R.id.action_search);
        // After the search item is clicked, its action view takes the queries below.
        SearchView search = (SearchView) menu(target).findItem(R.id.action_search).getActionView();
        // The source document can't be the target, even in a row that showed another document.
        search.setQuery("fin", false);
        search.setQuery("dra", false);
        settle();
        rowNamed(target, R.id.recyclerViewDoc, "Draft").performClick();
        settle();
        assertFalse(target.isFinishing());
        // Filtering by "fin" leaves exactly one document row, Final.
        search.setQuery("fin", false);
        settle();
        assertEquals(1, ((RecyclerView) target.findViewById(R.id.recyclerViewDoc)).getAdapter().getItemCount());
        click(rowNamed(target, R.id.recyclerViewDoc, "Final"));
        finishTarget(main, target);

        // Draft lost its only page and is gone, so one document remains: Final, with its own page
        // at position 1 and the moved page appended at position 2.
        List<ScanItem> docs = store().listChildren(0, 1, null);
        assertEquals(1, docs.size());
        assertEquals(2, docs.get(0).childCount);
        List<ScanItem> pages = store().listPages(docs.get(0));
        assertEquals(2, pages.get(1).itemPosition);
        // Main is back at the root: the plain title shows and the new-folder item is visible
        // again.
        assertEquals("King Scanner", title(main));
        assertTrue(menu(main).findItem(R.id.action_new_folder).isVisible());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.recyclerViewDoc)).getAdapter().getItemCount());
    }

    @Test
    public void moveCountsOnTargetAndSource() throws Exception {
        // This first start comes before the direct inserts; the second start, after them, is the
        // screen the test drives.
        startMain();
        ScanItem inbox = add(0, 0, "Inbox");
        ScanItem archive = add(0, 0, "Archive");
        ScanItem memo = add(1, inbox.id, "Memo");
        ScanItem plan = add(1, inbox.id, "Plan");
        // Memo holds p1 and p2 in insertion order, and Plan holds p3.
        ScanItem page = add(2, memo.id, "p1");
        ScanItem last = add(2, memo.id, "p2");
        ScanItem first = add(2, plan.id, "p3");
        MainActivity main = startMain();

        click(rowNamed(main, R.id.recyclerViewFolder, "Inbox"));
        click(rowNamed(main, R.id.recyclerViewDoc, "Memo"));
        // Row 0 of Memo is p1, so p1 is the page moved into Plan.
        longClick(row(main, R.id.recyclerView, 0));
        TargetActivity target = openTarget(main, R.id.action_move, 0, 2);
        click(rowNamed(target, R.id.recyclerViewFolder, "Inbox"));
        click(rowNamed(target, R.id.recyclerViewDoc, "Plan"));
        finishTarget(main, target);
        // Counts follow the page: Memo goes from 2 to 1 and Plan from 1 to 2. p1 is appended after
        // p3 at position 2, and main, still inside Memo, shows one page row.
        assertEquals(1, reread(memo).childCount);
        assertEquals(2, reread(plan).childCount);
        assertEquals(plan.id, reread(page).parentId);
        assertEquals(2, reread(page).itemPosition);
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // Back leaves Memo for Inbox, where Plan is long-clicked and moved as a document into
        // Archive.
        main.onBackPressed();
        longClick(rowNamed(main, R.id.recyclerViewDoc, "Plan"));
        target = openTarget(main, R.id.action_move, 0, 1);
        click(rowNamed(target, R.id.recyclerViewFolder, "Archive"));
        click(target.findViewById(R.id.tvMoveHere));
        finishTarget(main, target);
        // Inbox drops to one child, Memo, and Archive gains Plan.
        assertEquals(1, reread(inbox).childCount);
        assertEquals(1, reread(archive).childCount);
        assertEquals(archive.id, reread(plan).parentId);

        // A page moved in after the target's first page was deleted still goes last.
        assertTrue(store().delete(reread(first), false));
        // Deleting p3 leaves Plan with only p1, at position 2. p2 must then get 3, one past the
        // highest position, not the page count plus one, which would also be 2.
        click(rowNamed(main, R.id.recyclerViewDoc, "Memo"));
        // Row 0 of Memo is now p2, its last remaining page.
        longClick(row(main, R.id.recyclerView, 0));
        target = openTarget(main, R.id.action_move, 0, 2);
        click(rowNamed(target, R.id.recyclerViewFolder, "Archive"));
        click(rowNamed(target, R.id.recyclerViewDoc, "Plan"));
        finishTarget(main, target);
        assertEquals(3, reread(last).itemPosition);
    }

    @Test
    public void copyKeepsOriginalsAndCopiesFolderContents() throws Exception {
        startMain();
        ScanItem inbox = add(0, 0, "Inbox");
        ScanItem archive = add(0, 0, "Archive");
        ScanItem memo = add(1, inbox.id, "Memo");
        add(2, memo.id, "p1");
        add(2, memo.id, "p2");
        MainActivity main = startMain();

        // Long-clicking the Inbox folder selects it for copying, and the copy target also gets
        // type extra 1.
        longClick(rowNamed(main, R.id.recyclerViewFolder, "Inbox"));
        TargetActivity target = openTarget(main, R.id.action_copy, 1, 1);
        click(rowNamed(target, R.id.recyclerViewFolder, "Archive"));
        // The label counts the selection: one folder gives "Paste here (1)".
        assertEquals("Paste here (1)", ((TextView) target.findViewById(R.id.tvMoveHere)).getText().toString());
        click(target.findViewById(R.id.tvMoveHere));
        finishTarget(main, target);

        // The original stays where it was, and listPages on it still finds both pages.
        assertEquals(2, store().listPages(inbox).size());
        assertEquals(0, reread(inbox).parentId);
        assertEquals(1, reread(archive).childCount);
        // The copy is a new folder named Inbox under Archive, holding a new Memo with its own two
        // pages.
        ScanItem copy = store().listChildren(archive.id, 0, null).get(0);
        assertEquals("Inbox", copy.name);
        ScanItem memoCopy = store().listChildren(copy.id, 1, null).get(0);
        assertEquals("Memo", memoCopy.name);
        assertEquals(2, memoCopy.childCount);
        assertEquals(2, store().listPages(memoCopy).size());
    }

    @Test
    public void copyKeepsItsPageImageWhenOriginalIsDeleted() throws Exception {
        MainActivity main = startMain();
        clickMenu(main, R.id.action_new_folder);
        enterName("Box");
        scan(main, "Original");
        // Original is copied as a document into Box and then deleted through its confirm dialog.
        longClick(rowNamed(main, R.id.recyclerViewDoc, "Original"));
        TargetActivity target = openTarget(main, R.id.action_copy, 1, 1);
        click(rowNamed(target, R.id.recyclerViewFolder, "Box"));
        click(target.findViewById(R.id.tvMoveHere));
        finishTarget(main, target);

        longClick(rowNamed(main, R.id.recyclerViewDoc, "Original"));
        clickMenu(main, R.id.action_delete);
        // tvRight confirms the delete; afterwards the root holds no documents.
        clickInDialog(R.id.tvRight);
        assertTrue(store().listChildren(0, 1, null).isEmpty());
        // The copy's page path must still name an existing file, so the copy does not depend on
        // the original's image.
        ScanItem copy = store().listChildren(store().listChildren(0, 0, null).get(0).id, 1, null).get(0);
        assertTrue(new File(store().listPages(copy).get(0).imageUri).exists());
    }
}
