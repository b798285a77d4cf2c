package com.dravatro.kingscanner.ui.processing;

import com.dravatro.kingscanner.AppTestCase;
import com.dravatro.kingscanner.data.ScanItem;
import com.dravatro.kingscanner.ui.main.MainActivity;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class ScanTest extends AppTestCase {

    @Test
    public void scanMakesDocumentInOpenFolder() throws Exception {
        MainActivity main = startMain();
        cropAndSave(main, takeImage(main));
        List<ScanItem> docs = store().listChildren(0, 1, null);
        assertEquals(1, docs.size());
        assertEquals(1, store().listPages(docs.get(0)).size());
    }
}
