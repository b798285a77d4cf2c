package com.dravatro.kingscanner.imageprocessing;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dravatro.kingscanner.AppTestCase;

import org.junit.Test;
import org.opencv.core.Point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * ScannerApplication, which Robolectric starts for each test, loads OpenCV.
 */
public class DocumentProcessorTest extends AppTestCase {

    private static Point[] quad(double... xy) {
        Point[] points = new Point[xy.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point(xy[2 * i], xy[2 * i + 1]);
        }
        return points;
    }

    @Test
    public void detectsPageCornersAndNoneOnBlank() {
        Point[] corners = DocumentProcessor.detectCorners(pagePhoto(800, 1000));
        // The page drawn by pagePhoto, from its top left clockwise; its outline is found a few
        // pixels outside.
        Point[] drawn = quad(160, 150, 656, 100, 680, 880, 120, 850);
        assertEquals(4, corners.length);
        for (int i = 0; i < 4; i++) {
            assertEquals(drawn[i].x, corners[i].x, 12);
            assertEquals(drawn[i].y, corners[i].y, 12);
        }
        Bitmap blank = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        assertNull(DocumentProcessor.detectCorners(blank));
    }

    @Test
    public void cropsQuadToItsBoundingBoxAndChecksItsAngles() {
        Bitmap page = DocumentProcessor.cropToQuad(pagePhoto(800, 1000), quad(160, 150, 656, 100, 680, 880, 120, 850));
        assertEquals(560, page.getWidth());
        assertEquals(780, page.getHeight());
        // The page is stretched over the whole box: its corners are the page's white, not the desk.
        assertEquals(Color.WHITE, page.getPixel(4, 4) | 0x0f0f0f);
        assertEquals(Color.WHITE, page.getPixel(555, 775) | 0x0f0f0f);

        assertTrue(DocumentProcessor.isValidQuadrilateral(quad(0, 0, 100, 10, 90, 120, 5, 100)));
        // Crossed corners are taken in their convex order.
        assertTrue(DocumentProcessor.isValidQuadrilateral(quad(0, 0, 90, 120, 100, 10, 5, 100)));
        // A corner near the line between its neighbours makes an angle wider than 150 degrees.
        assertFalse(DocumentProcessor.isValidQuadrilateral(quad(0, 0, 100, 0, 45, 55, 0, 100)));
    }
}
