package com.dravatro.kingscanner.ui.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import com.dravatro.kingscanner.util.ImageUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Prints one bitmap per page, scaled to fit the page's content area with its aspect ratio kept and
 * centred on the spare axis.
 */
public class MyPrintDocumentAdapter extends PrintDocumentAdapter {
    private Context context;
    private PrintedPdfDocument mPdfDocument;
    private PrintAttributes mAttributes;
    private List<Bitmap> bitmaps;

    public MyPrintDocumentAdapter(Context context, List<Bitmap> bitmaps) {
        this.context = context;
        this.bitmaps = bitmaps;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                         Bundle metadata) {

        // Create a new PdfDocument with the requested page attributes
        mAttributes = newAttributes;
        mPdfDocument = new PrintedPdfDocument(context, newAttributes);

        // Respond to cancellation request
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // Compute the expected number of printed pages
        int pages = bitmaps.size();

        // An empty bitmap list fails the layout instead of producing a document with no pages.
        if (pages > 0) {
            // Return print information to print framework
            PrintDocumentInfo info = new PrintDocumentInfo
                    .Builder(ImageUtils.formatTimestamp(System.currentTimeMillis()))
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(bitmaps.size())
                    .build();
            // Content layout reflow is complete
            callback.onLayoutFinished(info, true);
        } else {
            // Otherwise report an error to the print framework
            callback.onLayoutFailed("Page count calculation failed.");
        }
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // A write after the first for the same layout gets a new document with its attributes.
        if (mPdfDocument == null) {
            mPdfDocument = new PrintedPdfDocument(context, mAttributes);
        }
        // Page i is bitmap i; pages outside the requested ranges are not started or drawn.
        for (int i = 0; i < bitmaps.size(); i++) {
            // Check to see if this page is in the output range.
            if (pageInRange(pages, i)) {
                // If so, add it to write stream
                PdfDocument.Page page = mPdfDocument.startPage(i);
                // check for cancellation
                if (cancellationSignal.isCanceled()) {
                    // The document is released and set to null here; the next layout or write
                    // creates a new one.
                    callback.onWriteCancelled();
                    mPdfDocument.close();
                    mPdfDocument = null;
                    return;
                }

                // Draw page content for printing
                drawPage(page, i);
                // Rendering is complete, so page can be finalized.
                mPdfDocument.finishPage(page);
            }
        }

        // Write PDF document to file
        try {
            mPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            // Runs after both success and the onWriteFailed return, so the document is always
            // closed once writing ends.
            mPdfDocument.close();
            mPdfDocument = null;
        }

        // Signal the print framework the document is complete
        callback.onWriteFinished(pages);
    }

    private void drawPage(PdfDocument.Page page, int position){
        Canvas canvas = page.getCanvas();

        Bitmap bitmap = bitmaps.get(position);
        // The source rectangle covers the whole bitmap, so nothing is cropped.
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Get the area of the page to draw on
        Rect contentRect = page.getInfo().getContentRect();
        // Margins are already excluded from the content rect; the bitmap is fitted to its width
        // and height.
        RectF rectF = getRectF(bitmap, contentRect.right - contentRect.left, contentRect.bottom - contentRect.top);
        canvas.drawBitmap(bitmaps.get(position), src, rectF, null);
    }

    /**
     * Returns the largest rectangle with the bitmap's proportions that fits in areaWidth by
     * areaHeight, centred on the other axis.
     */
    private RectF getRectF(Bitmap bitmap, int areaWidth, int areaHeight){
        RectF rectF;
        float ratioBitmap = (float) bitmap.getHeight() / (float) bitmap.getWidth();
        float ratioArea = (float) areaHeight / (float) areaWidth;

        // Relatively wider bitmap: fill the width and centre vertically. 2000x1000 in 500x600
        // gives h = 250, top = 175, rect (0,175,500,425).
        if(ratioBitmap <= ratioArea){
            int h = (bitmap.getHeight() * areaWidth) / bitmap.getWidth();
            int top = (areaHeight - h) / 2;
            int left = 0;

            rectF = new RectF(left, top, areaWidth + left, h + top);
        }else {
            // Relatively taller bitmap: fill the height and centre horizontally. 1000x2000 in
            // 500x600 gives w = 300, left = 100, rect (100,0,400,600).
            int w = (bitmap.getWidth() * areaHeight) / bitmap.getHeight();
            int left = (areaWidth - w)/ 2;
            int top = 0;
            rectF = new RectF(left, top, w + left, areaHeight + top);

        }

        return rectF;
    }

    /**
     * Range bounds are inclusive and zero-based; PageRange.ALL_PAGES spans 0 to Integer.MAX_VALUE,
     * so it matches every page.
     */
    private boolean pageInRange(PageRange[] pageRanges, int page) {
        for (int i = 0; i < pageRanges.length; i++) {
            if ((page >= pageRanges[i].getStart()) && (page <= pageRanges[i].getEnd()))
                return true;
        }
        return false;
    }

}
