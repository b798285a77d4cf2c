/*
 * Exercises ItemStore through its own API, with no screens involved. The tests use type 0 for
 * folders, 1 for documents and 2 for pages, and parent 0 is the root that ScannerApplication
 * creates. Each test builds items with the helpers at the bottom, and every page is backed by its
 * own empty file from the TemporaryFolder. Each test then checks the counts, covers, page
 * positions and files that the store leaves after delete, merge and insert.
 */
package com.dravatro.kingscanner.data;

import com.dravatro.kingscanner.AppTestCase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The store's rules under the folder jobs: counts, covers, merge and names.
 */
public class ItemStoreTest extends AppTestCase {
    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    /**
     * ScannerApplication makes the root folder on its own thread.
     */
    @Before
    public void waitForRoot() throws Exception {
        // Polls for up to ten seconds. If the root never appears, the loop simply ends, and the
        // first add under parent 0 then fails its id > 0 check.
        long end = System.currentTimeMillis() + 10000;
        while (store().get(0, 0) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Test
    public void deleteResetsCoverAndCounts() throws Exception {
        long folder = add(0, 0, "F");
        long doc = add(1, folder, "D");
        ScanItem first = page(doc);
        ScanItem second = page(doc);
        ScanItem third = page(doc);
        // The first page inserted becomes the document's cover, held in the document's imageUri.
        assertEquals(first.imageUri, store().get(1, doc).imageUri);

        // Deleting with true also removes the page's image file. The cover moves on to the next
        // page, and the document's childCount drops from 3 to 2.
        assertTrue(store().delete(first, true));
        ScanItem stored = store().get(1, doc);
        assertEquals(second.imageUri, stored.imageUri);
        assertEquals(2, stored.childCount);
        assertFalse(new File(first.imageUri).exists());
        assertTrue(new File(second.imageUri).exists());
        // The folder counts its one document, not the pages inside it.
        assertEquals(1, store().get(0, folder).childCount);
        // A page added after an early page was deleted still goes last.
        assertTrue(page(doc).itemPosition > third.itemPosition);

        // stored is the document itself, so deleting it also removes its remaining pages and their
        // files. The folder's count then falls to 0.
        assertTrue(store().delete(stored, true));
        assertEquals(0, store().get(0, folder).childCount);
        assertNull(store().get(2, third.id));
        assertFalse(new File(third.imageUri).exists());
    }

    @Test
    public void mergeCopiesOrMovesPagesInOrder() throws Exception {
        long folder = add(0, 0, "F");
        long a = add(1, folder, "A");
        long b = add(1, folder, "B");
        String a1 = page(a).imageUri;
        String a2 = page(a).imageUri;
        String b1 = page(b).imageUri;
        // A merge is refused with false for a single document or for a document mixed with a
        // folder.
        assertFalse(store().merge(folder, docs(a), true, "One"));
        assertFalse(store().merge(folder, new ArrayList<>(Arrays.asList(store().get(1, a), store().get(0, folder))), true, "Mixed"));

        // Copying creates a new document, listed by name after A and B, so it sits at index 2. Its
        // pages reuse the same image paths in A-then-B order, and both source documents keep
        // theirs.
        assertTrue(store().merge(folder, docs(a, b), true, "Copy"));
        ScanItem copy = store().listChildren(folder, 1, "name").get(2);
        assertEquals("Copy", copy.name);
        assertEquals(Arrays.asList(a1, a2, b1), uris(copy.id));
        assertEquals(a1, copy.imageUri);
        assertEquals(3, copy.childCount);
        assertEquals(Arrays.asList(a1, a2), uris(a));
        assertEquals(Arrays.asList(b1), uris(b));

        // Moving merges into the first document and renames it. B's record is removed, but B's
        // image file stays as a page of A, so the folder is left with two documents: AB and Copy.
        assertTrue(store().merge(folder, docs(a, b), false, "AB"));
        assertEquals("AB", store().get(1, a).name);
        assertEquals(Arrays.asList(a1, a2, b1), uris(a));
        assertEquals(3, store().get(1, a).childCount);
        assertNull(store().get(1, b));
        assertTrue(new File(b1).exists());
        assertEquals(2, store().get(0, folder).childCount);

        // Pages moved in after the target's first page was deleted still go last.
        assertTrue(store().delete(store().listPages(store().get(1, a)).get(0), false));
        long c = add(1, folder, "C");
        String c1 = page(c).imageUri;
        assertTrue(store().merge(folder, docs(a, c), false, "AC"));
        ScanItem moved = store().listPages(store().get(1, a)).get(2);
        assertEquals(c1, moved.imageUri);
        assertEquals(4, moved.itemPosition);
    }

    @Test
    public void namesAreUniqueWithinParentAndTypeAndParentMustExist() {
        long folder = add(0, 0, "Scan");
        // Names only clash within the same parent and type: the folder named Scan does not block a
        // document named Scan. Each clash then adds the next free suffix, giving Scan(1) and then
        // Scan(2).
        assertEquals("Scan", store().uniqueName(0, 1, "Scan"));
        add(1, 0, "Scan");
        assertEquals("Scan(1)", store().uniqueName(0, 1, "Scan"));
        add(1, 0, "Scan(1)");
        assertEquals("Scan(2)", store().uniqueName(0, 1, "Scan"));
        assertTrue(store().hasName(0, 0, "Scan"));
        assertFalse(store().hasName(folder, 1, "Scan"));

        ScanItem orphan = item(1, 999, "Lost");
        // Both a document and a page under a parent id that does not exist are refused with -1,
        // and nothing is listed under that parent.
        assertEquals(-1, store().insert(orphan));
        assertTrue(store().listChildren(999, 1, null).isEmpty());
        assertEquals(-1, store().insert(item(2, 999, null)));
    }

    private static ScanItem item(int type, long parentId, String name) {
        ScanItem item = new ScanItem(type);
        item.parentId = parentId;
        item.name = name;
        item.dateCreated = System.currentTimeMillis();
        return item;
    }

    private static long add(int type, long parentId, String name) {
        long id = store().insert(item(type, parentId, name));
        // A positive id means the insert succeeded; -1 is the refusal tested above.
        assertTrue(id > 0);
        return id;
    }

    /**
     * A page of the document whose image is a small file of its own.
     */
    private ScanItem page(long docId) throws Exception {
        // newFile gives each page a distinct file, so the existence checks can tell pages apart.
        // Reading the page back returns the position the store assigned.
        ScanItem page = item(2, docId, null);
        page.imageUri = files.newFile().getAbsolutePath();
        return store().get(2, store().insert(page));
    }

    private static List<ScanItem> docs(long... ids) {
        List<ScanItem> docs = new ArrayList<>();
        for (long id : ids) {
            // Reads each document fresh, so the list reflects the counts and covers left by
            // earlier steps.
            docs.add(store().get(1, id));
        }
        return docs;
    }

    /**
     * The document's page images in page order, checking the positions run 1..n.
     */
    private static List<String> uris(long docId) {
        List<String> uris = new ArrayList<>();
        for (ScanItem page : store().listPages(store().get(1, docId))) {
            // Fails on any gap, so it also proves the store numbers the pages 1..n.
            assertEquals(uris.size() + 1, page.itemPosition);
            uris.add(page.imageUri);
        }
        return uris;
    }
}
