/*
 * Checks sharing and printing from the main screen against what the app hands to Android. Sharing
 * is read from the chooser intent the activity starts, and a PDF is opened again through its
 * content URI and parsed with PdfReader. Printing uses a PrintManager backed by a proxy that
 * records each print document adapter; layout then drives an adapter as a print service would and
 * reports its page count or "failed".
 */
package com.dravatro.kingscanner.ui.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.ILayoutResultCallback;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.dravatro.kingscanner.AppTestCase;
import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.data.ScanItem;
import com.dravatro.kingscanner.ui.processing.ProcessingActivity;
import com.dravatro.kingscanner.util.AppPreferences;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends AppTestCase {

    /** Opens a document of two scanned pages: a portrait one, then one turned to landscape. */
    private static MainActivity openTwoPageDocument() throws Exception {
        MainActivity main = startMain();
        cropAndSave(main, takeImage(main));
        // Opening the first document before taking the second image adds it as a second page;
        // rotating right in the first processing step makes that page landscape.
        click(row(main, R.id.recyclerViewDoc, 0));
        ProcessingActivity processing = takeImage(main);
        click(step(processing, 0).findViewById(R.id.ivRotateRight));
        cropAndSave(main, processing);
        return main;
    }

    /** The intent that the share chooser offers. */
    private static Intent shared(MainActivity main) {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // A dynamic proxy implements just the given interface and routes every call to the
        // handler.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /** Robolectric has no print service: this one keeps the documents the app hands it. */
    private static List<IPrintDocumentAdapter> printJobs(MainActivity main) {
        final List<IPrintDocumentAdapter> documents = new ArrayList<>();
        ShadowContextImpl context = Shadow.extract(main.getBaseContext());
        // Every call to the proxied print service returns null; print adds its second argument,
        // the document adapter, to the list, which the caller reads after triggering a print.
        context.setSystemService(Context.PRINT_SERVICE, new PrintManager(main, proxy(IPrintManager.class, (service, method, args) -> {
            if (method.getName().equals("print")) {
                documents.add((IPrintDocumentAdapter) args[1]);
            }
            return null;
        }), 0, 0));
        return documents;
    }

    /** Lays the document out on A4 as the print service does: its page count, or "failed". */
    private static String layout(IPrintDocumentAdapter document) throws Exception {
        final String[] outcome = {null};
        // A4 at 300 dpi with no margins; the resolution's id and label are not checked.
        PrintAttributes a4 = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        document.start();
        document.layout(null, a4, proxy(ILayoutResultCallback.class, (callback, method, args) -> {
            if (method.getName().equals("onLayoutFinished")) {
                outcome[0] = String.valueOf(((PrintDocumentInfo) args[0]).getPageCount());
            } else if (method.getName().equals("onLayoutFailed")) {
                outcome[0] = "failed";
            }
            return null;
        }), null, 1);
        // settle lets the adapter finish laying out before the outcome is read; it stays null if
        // neither callback was called.
        settle();
        return outcome[0];
    }

    @Test
    public void sharesOpenDocumentAsCentredPdf() throws Exception {
        // Page size 2 is stored when A5 is picked in settings, so every PDF page must be A5.
        AppPreferences.getInstance().setPdfPageSize(2);
        MainActivity main = openTwoPageDocument();
        ScanItem doc = store().listChildren(0, 1, null).get(0);
        clickMenu(main, R.id.action_share);
        clickInDialog(R.id.tvSharePdf);

        Intent send = shared(main);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dravatro.kingscanner.fileprovider", uri.getAuthority());
        // The PDF is served by the app's FileProvider and named after the document.
        assertEquals(doc.name + ".pdf", uri.getLastPathSegment());
        PdfReader pdf = new PdfReader(main.getContentResolver().openInputStream(uri));
        assertEquals(2, pdf.getNumberOfPages());
        // Each page draws its image with "width 0 0 height x y cm": centred on the A5 page.
        Pattern placement = Pattern.compile("([\\d.]+) 0 0 ([\\d.]+) ([\\d.]+) ([\\d.]+) cm");
        for (int page = 1; page <= 2; page++) {
            Rectangle size = pdf.getPageSize(page);
            assertEquals(PageSize.A5.getWidth(), size.getWidth(), 0.01f);
            assertEquals(PageSize.A5.getHeight(), size.getHeight(), 0.01f);
            // ISO-8859-1 maps each byte to one char, so the content stream's operators can be
            // matched as text.
            Matcher image = placement.matcher(new String(pdf.getPageContent(page), "ISO-8859-1"));
            assertTrue(image.find());
            float width = Float.parseFloat(image.group(1));
            float height = Float.parseFloat(image.group(2));
            // Centring means each margin is half of what the image leaves free, within 1 point;
            // for example an A5 width of about 420 with a 300-wide image puts x near 60.
            assertEquals((size.getWidth() - width) / 2, Float.parseFloat(image.group(3)), 1);
            assertEquals((size.getHeight() - height) / 2, Float.parseFloat(image.group(4)), 1);
            // Only the rotated second page may be wider than tall.
            assertEquals(page == 2, width > height);
        }
    }

    @Test
    public void sharesSelectedDocumentAsImages() throws Exception {
        MainActivity main = openTwoPageDocument();
        // Back returns to the root, where a long press selects the document rather than opening
        // it.
        main.onBackPressed();
        longClick(row(main, R.id.recyclerViewDoc, 0));
        clickMenu(main, R.id.action_share);
        clickInDialog(R.id.tvShareImage);

        Intent send = shared(main);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/jpeg", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<ScanItem> pages = store().listPages(store().listChildren(0, 1, null).get(0));
        assertEquals(2, uris.size());
        for (int i = 0; i < 2; i++) {
            // Each URI's last segment is the file name of the matching page image, in page order.
            assertEquals(new File(pages.get(i).imageUri).getName(), uris.get(i).getLastPathSegment());
        }
    }

    @Test
    public void printsOpenDocumentPages() throws Exception {
        MainActivity main = openTwoPageDocument();
        // The recording print service has to be in place before the print menu item is used.
        List<IPrintDocumentAdapter> printed = printJobs(main);
        clickMenu(main, R.id.action_print);
        assertEquals(1, printed.size());
        assertEquals("2", layout(printed.get(0)));
    }

    @Test
    public void emptyFolderHasNothingToShareOrPrint() throws Exception {
        MainActivity main = startMain();
        clickMenu(main, R.id.action_new_folder);
        enterName("Empty");
        longClick(row(main, R.id.recyclerViewFolder, 0));
        clickMenu(main, R.id.action_share);
        // An empty folder has no pages, so sharing ends with a toast and starts no activity.
        clickInDialog(R.id.tvSharePdf);
        assertEquals("Nothing to share.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        longClick(row(main, R.id.recyclerViewFolder, 0));
        // Printing the empty folder still hands over a job, but its layout fails.
        List<IPrintDocumentAdapter> printed = printJobs(main);
        clickMenu(main, R.id.action_print);
        assertEquals("failed", layout(printed.get(0)));
    }
}
