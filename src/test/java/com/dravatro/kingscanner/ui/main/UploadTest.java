package com.dravatro.kingscanner.ui.main;

import com.dravatro.kingscanner.AppTestCase;
import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.box.BoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UploadTest extends AppTestCase {
    @Rule
    public TemporaryFolder boxStorage = new TemporaryFolder();
    private BoxServer server;

    @Before
    public void startBox() throws Exception {
        server = new BoxServer(boxStorage.getRoot());
        server.start(0);
        AppPreferences.getInstance().setBoxApiUrl(server.url());
    }

    @After
    public void stopBox() {
        server.stop();
    }

    @Test
    public void uploadsDocumentAsPdfIntoAppFolder() throws Exception {
        MainActivity main = startMain();
        cropAndSave(main, takeImage(main));
        click(row(main, R.id.recyclerViewDoc, 0));
        clickMenu(main, R.id.action_upload);
        clickInDialog(R.id.tvUploadPdf);
        settle();
        assertEquals("Uploaded to Box.", ShadowToast.getTextOfLatestToast());
        String folderId = AppPreferences.getInstance().getBoxFolderId();
        File[] stored = new File(boxStorage.getRoot(), folderId).listFiles();
        assertEquals(1, stored.length);
        assertTrue(stored[0].getName().endsWith(".pdf"));
    }
}
