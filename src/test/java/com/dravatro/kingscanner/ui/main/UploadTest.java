/*
 * Uploads scanned documents as a PDF or as page images through Box API calls sent to a BoxServer.
 * The server keeps each Box folder as a directory, named by folder id, inside a temporary folder.
 * Before each test the server is started and its URL stored in preferences, and after each test it
 * is stopped. Every check reads the latest toast, the stored folder id or the files on disk.
 */
package com.dravatro.kingscanner.ui.main;

import com.dravatro.kingscanner.AppTestCase;
import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.util.AppPreferences;
import com.dravatro.kingscanner.util.ImageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.box.BoxServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Uploads to Box, against the local replacement of Box's server.
 */
public class UploadTest extends AppTestCase {
    @Rule
    public TemporaryFolder boxStorage = new TemporaryFolder();
    private BoxServer server;

    @Before
    public void startBox() throws Exception {
        // Storage lives in the rule's temporary folder, which JUnit creates before this method
        // runs and deletes after the test.
        server = new BoxServer(boxStorage.getRoot());
        server.start(0);
        // Storing the server's url as the Box API address sends the app's requests to it.
        AppPreferences.getInstance().setBoxApiUrl(server.url());
    }

    @After
    public void stopBox() {
        server.stop();
    }

    /**
     * Opens the upload dialog, picks PDF or image by the clicked view id, then settles so the
     * upload has run before the toast is read.
     */
    private static void upload(MainActivity main, int choice) {
        clickMenu(main, R.id.action_upload);
        clickInDialog(choice);
        settle();
    }

    @Test
    public void uploadsPdfThenImagesIntoOneAppFolder() throws Exception {
        MainActivity main = startMain();
        scan(main, "Letter");
        scan(main, "Photo");
        click(rowNamed(main, R.id.recyclerViewDoc, "Letter"));
        upload(main, R.id.tvUploadPdf);
        assertEquals("Uploaded to Box.", ShadowToast.getTextOfLatestToast());
        assertTrue(AppPreferences.getInstance().isBoxApiConnected());
        String folderId = AppPreferences.getInstance().getBoxFolderId();
        File folder = new File(boxStorage.getRoot(), folderId);
        // The first upload makes the app folder and stores its id, and the folder then holds only
        // Letter.pdf.
        assertEquals(Arrays.asList("Letter.pdf"), Arrays.asList(folder.list()));

        main.onBackPressed();
        longClick(rowNamed(main, R.id.recyclerViewDoc, "Photo"));
        upload(main, R.id.tvUploadImage);
        assertEquals("Uploaded to Box.", ShadowToast.getTextOfLatestToast());
        // The image upload reuses the stored folder id instead of making a second folder.
        assertEquals(folderId, AppPreferences.getInstance().getBoxFolderId());
        // Documents sorted by name are Letter then Photo, so index 1 is Photo, and its first
        // page's file name is what must arrive in the folder.
        String page = new File(store().listPages(store().listChildren(0, 1, "name").get(1)).get(0).imageUri).getName();
        assertEquals(2, folder.list().length);
        assertTrue(new File(folder, page).exists());
    }

    @Test
    public void reuploadBecomesNewVersionAndForgottenFolderIsFoundAgain() throws Exception {
        MainActivity main = startMain();
        scan(main, "Report");
        click(rowNamed(main, R.id.recyclerViewDoc, "Report"));
        upload(main, R.id.tvUploadPdf);
        assertEquals("Uploaded to Box.", ShadowToast.getTextOfLatestToast());
        String folderId = AppPreferences.getInstance().getBoxFolderId();
        File folder = new File(boxStorage.getRoot(), folderId);

        // With Report still open, this scan adds a page, so the next PDF differs from the one
        // first uploaded.
        scan(main, null);
        // With the folder id cleared, the upload has to look the folder up again, and it finds the
        // same id.
        AppPreferences.getInstance().setBoxFolderId(null);
        upload(main, R.id.tvUploadPdf);
        assertEquals("Uploaded to Box.", ShadowToast.getTextOfLatestToast());
        assertEquals(folderId, AppPreferences.getInstance().getBoxFolderId());
        // There is still one file: Report.pdf was replaced, and its bytes now equal the local
        // two-page PDF.
        assertEquals(Arrays.asList("Report.pdf"), Arrays.asList(folder.list()));
        File twoPages = new File(ImageUtils.getPdfDirectory(), "Report.pdf");
        assertArrayEquals(Files.readAllBytes(twoPages.toPath()), Files.readAllBytes(new File(folder, "Report.pdf").toPath()));
    }

    @Test
    public void uploadIntoMissingFolderReportsFailure() throws Exception {
        // A stored id that names no folder in the empty storage makes the upload fail, and nothing
        // is created.
        AppPreferences.getInstance().setBoxFolderId("42");
        MainActivity main = startMain();
        scan(main, null);
        click(row(main, R.id.recyclerViewDoc, 0));
        upload(main, R.id.tvUploadPdf);
        assertEquals("Could not upload to Box.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, boxStorage.getRoot().list().length);
    }
}
