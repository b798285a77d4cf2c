/*
 * Drives the main screen through menus, dialogs, list rows and the back key, then checks both what
 * the folder and document lists show and what the store holds. Each test begins with startMain and
 * uses the AppTestCase helpers to click, type into the name dialog and settle queued work before
 * asserting. The private helpers at the end read the store directly: storeNames lists a parent's
 * children sorted by name, doc finds a root document by its name, and pageUris returns a
 * document's page image paths while checking that their positions run 1, 2, 3 in order.
 */
package com.dravatro.kingscanner.ui.main;

import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravatro.kingscanner.AppTestCase;
import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.data.ScanItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's folder jobs: new folder, open and back, view and sort, search, select and
 * delete, rename, merge.
 */
public class FolderJobsTest extends AppTestCase {
    /**
     * View ids of the two lists on the main screen, passed to names, rowNamed and row to read or
     * tap their rows.
     */
    private static final int FOLDERS = R.id.recyclerViewFolder;
    private static final int DOCS = R.id.recyclerViewDoc;

    @Test
    public void newFolderOpenAndBack() {
        MainActivity main = startMain();
        // The new-folder dialog opens with the "Folder name" title; a name made only of spaces is
        // refused with a toast, so trimming happens before the empty check.
        clickMenu(main, R.id.action_new_folder);
        assertEquals("Folder name", text(latestDialog(), R.id.tvTitle));
        enterName("  ");
        assertEquals("The name cannot be empty.", ShadowToast.getTextOfLatestToast());
        enterName("Work");
        // A second "Work" at the same level is refused; tvLeft then closes the dialog, and the
        // store still holds exactly one folder at the root.
        clickMenu(main, R.id.action_new_folder);
        enterName("Work");
        assertEquals("This name is already in use.", ShadowToast.getTextOfLatestToast());
        clickInDialog(R.id.tvLeft);
        assertEquals(1, store().listChildren(0, 0, null).size());
        assertEquals(Arrays.asList("Work"), names(main, FOLDERS));

        // Opening a folder puts its name in the title, and a folder made there ("2024") is listed
        // inside "Work" and not at the root.
        click(rowNamed(main, FOLDERS, "Work"));
        assertEquals("Work", title(main));
        newFolder(main, "2024");
        click(rowNamed(main, FOLDERS, "2024"));
        assertEquals("2024", title(main));
        // Each back press climbs one level, "2024" to "Work" to the root titled "King Scanner",
        // and only a back press at the root finishes the activity.
        main.onBackPressed();
        settle();
        assertEquals("Work", title(main));
        assertEquals(Arrays.asList("2024"), names(main, FOLDERS));
        main.onBackPressed();
        settle();
        assertEquals("King Scanner", title(main));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // The app is closed while the tapped folder still loads.
        ActivityController<MainActivity> leaving = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(rowNamed(leaving.get(), FOLDERS, "Work").performClick());
        leaving.pause().stop().destroy();
        settle();
    }

    @Test
    public void viewModeAndSortAreKeptAcrossStarts() {
        MainActivity main = startMain();
        // The folder list starts as a grid, and by default the newest folder comes first, so
        // "Beta" precedes "Alpha".
        assertTrue(layout(main) instanceof GridLayoutManager);
        newFolder(main, "Alpha");
        newFolder(main, "Beta");
        assertEquals(Arrays.asList("Beta", "Alpha"), names(main, FOLDERS));

        // The view-mode item swaps the grid for another layout manager, and sorting by name gives
        // "Alpha", "Beta".
        clickMenu(main, R.id.action_view_mode);
        assertFalse(layout(main) instanceof GridLayoutManager);
        clickMenu(main, R.id.action_sort_name);
        assertEquals(Arrays.asList("Alpha", "Beta"), names(main, FOLDERS));

        // A new activity keeps both the list layout and the name order, so both choices are stored
        // rather than held in the old activity.
        main = startMain();
        assertFalse(layout(main) instanceof GridLayoutManager);
        assertEquals(Arrays.asList("Alpha", "Beta"), names(main, FOLDERS));
        // Toggling the view again and sorting by date brings back the grid and newest-first order,
        // and a third start keeps those too.
        clickMenu(main, R.id.action_view_mode);
        clickMenu(main, R.id.action_sort_date);
        assertEquals(Arrays.asList("Beta", "Alpha"), names(main, FOLDERS));

        main = startMain();
        assertTrue(layout(main) instanceof GridLayoutManager);
        assertEquals(Arrays.asList("Beta", "Alpha"), names(main, FOLDERS));
    }

    @Test
    public void searchFindsDocumentsInEveryFolder() throws Exception {
        MainActivity main = startMain();
        // "Letter" is scanned at the root and "Invoice" inside "Tax", so a match for "Invoice" has
        // to come from a subfolder.
        scan(main, "Letter");
        newFolder(main, "Tax");
        click(rowNamed(main, FOLDERS, "Tax"));
        scan(main, "Invoice");
        main.onBackPressed();
        settle();

        MenuItem item = menu(main).findItem(R.id.action_search);
        assertTrue(item.isVisible());
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // "INVO" matches "Invoice" regardless of case and searches below the open folder; while
        // searching, the folder list is empty.
        search.setQuery("INVO", false);
        settle();
        assertEquals(Arrays.asList("Invoice"), names(main, DOCS));
        assertEquals(new ArrayList<String>(), names(main, FOLDERS));
        // Clearing the query brings back the root's own contents: the "Letter" document and the
        // "Tax" folder.
        search.setQuery("", false);
        settle();
        assertEquals(Arrays.asList("Letter"), names(main, DOCS));
        assertEquals(Arrays.asList("Tax"), names(main, FOLDERS));

        // A search typed while the app still loads finds nothing yet; the load then shows the root.
        List<Runnable> loading = holdTasks();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        item = menu(main).findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("INVO", false);
        assertEquals(new ArrayList<String>(), names(main, DOCS));
        runHeld(loading);
        assertEquals(Arrays.asList("Letter"), names(main, DOCS));
    }

    @Test
    public void selectAndDeleteFolderWithAllItHolds() throws Exception {
        MainActivity main = startMain();
        newFolder(main, "Old");
        click(rowNamed(main, FOLDERS, "Old"));
        // One page goes into "Old" and one to the root, and the store's page list under
        // store().get(0, 0) counts both of them.
        scan(main, null);
        main.onBackPressed();
        settle();
        scan(main, null);
        List<ScanItem> pages = store().listPages(store().get(0, 0));
        assertEquals(2, pages.size());

        // A long press starts selection mode: the title counts the selected rows, the take-image
        // button hides, and deselect-all stays hidden while only one of the two rows is selected.
        longClick(rowNamed(main, FOLDERS, "Old"));
        assertEquals("1 selected", title(main));
        assertEquals(View.GONE, main.findViewById(R.id.ivTakeImage).getVisibility());
        assertFalse(menu(main).findItem(R.id.action_deselect_all).isVisible());
        // Select-all covers the folder and the root document, giving "2 selected"; deselect-all
        // drops the count to 0 but stays in selection mode.
        clickMenu(main, R.id.action_select_all);
        assertEquals("2 selected", title(main));
        clickMenu(main, R.id.action_deselect_all);
        assertEquals("0 selected", title(main));
        // Back leaves selection mode and restores the root title and the take-image button.
        main.onBackPressed();
        settle();
        assertEquals("King Scanner", title(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivTakeImage).getVisibility());

        longClick(rowNamed(main, FOLDERS, "Old"));
        clickMenu(main, R.id.action_select_all);
        // Cancelling the confirm dialog deletes nothing; both pages are still in the store.
        clickMenu(main, R.id.action_delete);
        assertEquals("Cancel", text(latestDialog(), R.id.tvLeft));
        clickInDialog(R.id.tvLeft);
        assertEquals(2, store().listPages(store().get(0, 0)).size());
        clickMenu(main, R.id.action_delete);
        assertEquals("Delete", text(latestDialog(), R.id.tvRight));
        clickInDialog(R.id.tvRight);

        // After confirming, the folder and the document are gone, and every page row and its image
        // file, including the page inside "Old", is removed.
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
        assertTrue(store().listChildren(0, 0, null).isEmpty());
        assertTrue(store().listChildren(0, 1, null).isEmpty());
        for (ScanItem page : pages) {
            assertNull(store().get(2, page.id));
            assertFalse(new File(page.imageUri).exists());
        }
        assertEquals(new ArrayList<String>(), names(main, DOCS));
    }

    @Test
    public void renameAcceptsOwnNameAndRefusesSiblings() {
        MainActivity main = startMain();
        newFolder(main, "Alpha");
        newFolder(main, "Beta");
        longClick(rowNamed(main, FOLDERS, "Alpha"));
        clickMenu(main, R.id.action_rename);
        // The rename dialog is filled with the current name, and saving it unchanged counts as a
        // success and closes the dialog, so a row does not clash with itself.
        assertEquals("Alpha", text(latestDialog(), R.id.edtName));
        clickInDialog(R.id.tvRight);
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
        assertFalse(latestDialog().isShowing());

        longClick(rowNamed(main, FOLDERS, "Alpha"));
        clickMenu(main, R.id.action_rename);
        // "Beta" is refused because a sibling holds it; "Gamma" is saved and keeps Alpha's place
        // in date order, so the list shows "Beta", "Gamma", which is also their name order in the
        // store.
        enterName("Beta");
        assertEquals("This name is already in use.", ShadowToast.getTextOfLatestToast());
        enterName("Gamma");
        assertEquals(Arrays.asList("Beta", "Gamma"), names(main, FOLDERS));
        assertEquals(Arrays.asList("Beta", "Gamma"), storeNames(0, 0));
    }

    @Test
    public void mergeKeepsOrMovesPages() throws Exception {
        MainActivity main = startMain();
        scan(main, "A");
        scan(main, "B");
        String pageA = store().listPages(doc("A")).get(0).imageUri;
        String pageB = store().listPages(doc("B")).get(0).imageUri;

        // With only "A" selected the merge item is hidden; selecting "B" as well offers it.
        longClick(rowNamed(main, DOCS, "A"));
        assertFalse(menu(main).findItem(R.id.action_merge).isVisible());
        click(rowNamed(main, DOCS, "B"));
        clickMenu(main, R.id.action_merge);
        // Keeping the old documents means the merged one needs a new name, and "A" is refused
        // because the kept document still uses it.
        clickInDialog(R.id.tvMergeKeepOld);
        // The kept documents' names are taken.
        enterName("A");
        assertEquals("This name is already in use.", ShadowToast.getTextOfLatestToast());
        enterName("All");
        // "All" gets A's page and then B's with the same image paths, positioned 1 and 2, while
        // "B" keeps its own page.
        assertEquals(Arrays.asList(pageA, pageB), pageUris(doc("All")));
        assertEquals(Arrays.asList("A", "All", "B"), storeNames(0, 1));
        assertEquals(1, store().listPages(doc("B")).size());

        longClick(rowNamed(main, DOCS, "A"));
        click(rowNamed(main, DOCS, "B"));
        clickMenu(main, R.id.action_merge);
        // Deleting the old documents needs no name: the result is stored as "A" with both pages in
        // selection order, and "B" disappears, leaving "A" and "All".
        clickInDialog(R.id.tvMergeDeleteOld);
        clickInDialog(R.id.tvRight);
        assertEquals("Merged.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("A", "All"), storeNames(0, 1));
        assertEquals(Arrays.asList(pageA, pageB), pageUris(doc("A")));
        assertEquals(2, doc("A").childCount);
    }

    private static String text(Dialog dialog, int id) {
        // Reads the text of a TextView inside the dialog; the id must belong to a TextView in that
        // dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static RecyclerView.LayoutManager layout(MainActivity main) {
        // The folder list's layout manager tells grid mode from list mode.
        return ((RecyclerView) main.findViewById(FOLDERS)).getLayoutManager();
    }

    private static void newFolder(MainActivity main, String name) {
        clickMenu(main, R.id.action_new_folder);
        enterName(name);
    }

    /**
     * Sorted by "name", so results compare as a fixed alphabetical list whatever the screen's sort
     * is.
     */
    private static List<String> storeNames(long parentId, int type) {
        List<String> names = new ArrayList<>();
        for (ScanItem item : store().listChildren(parentId, type, "name")) {
            names.add(item.name);
        }
        return names;
    }

    private static ScanItem doc(String name) {
        // Searches only the root's documents and fails the test with an AssertionError when none
        // has that name.
        for (ScanItem item : store().listChildren(0, 1, null)) {
            if (name.equals(item.name)) {
                return item;
            }
        }
        throw new AssertionError("no document " + name);
    }

    private static List<String> pageUris(ScanItem doc) {
        List<String> uris = new ArrayList<>();
        int position = 0;
        for (ScanItem page : store().listPages(doc)) {
            // Positions must be 1, 2, 3 in listed order; a gap or repeat fails the test here.
            assertEquals(++position, page.itemPosition);
            uris.add(page.imageUri);
        }
        return uris;
    }
}
