/*
 * Runs scans from the main screen through ProcessingActivity and checks what is saved in the store
 * and on disk. ProcessingActivity's view pager shows a crop step at index 0 and an effect step at
 * index 1. Photos are built as bitmaps, encoded with jpeg and handed to takeImage; the test then
 * taps controls on each step and saves. Afterwards it reads the newest document's page back with
 * BitmapFactory. The checks cover document naming and placement, page size after cropping and
 * scaling, JPEG size, rotation, the crop frame toggle, refused corners, back during a crop, and
 * effect modes and levels.
 */
package com.dravatro.kingscanner.ui.processing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dravatro.kingscanner.AppTestCase;
import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.data.ScanItem;
import com.dravatro.kingscanner.imageprocessing.CropView;
import com.dravatro.kingscanner.ui.main.MainActivity;
import com.dravatro.kingscanner.util.AppPreferences;
import com.dravatro.kingscanner.util.ImageUtils;

import org.junit.Test;
import org.opencv.core.Point;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ScanTest extends AppTestCase {

    /**
     * Builds a solid-colour ARGB_8888 bitmap; eraseColor fills every pixel.
     */
    private static Bitmap plain(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static void tap(ProcessingActivity processing, int step, int id) {
        // Step 0 is the crop page and step 1 the effect page, and the control is looked up inside
        // that page's view.
        click(step(processing, step).findViewById(id));
    }

    /** The picture on the effect page. */
    private static Bitmap preview(ProcessingActivity processing) {
        ImageView view = step(processing, 1).findViewById(R.id.ivEffect);
        // Expects the effect image to hold a BitmapDrawable; any other drawable type throws
        // ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The page of the root folder's newest document. */
    private static File lastPage() {
        // Takes the first page, so a document with no pages throws IndexOutOfBoundsException.
        return new File(store().listPages(lastDocument(0)).get(0).imageUri);
    }

    private static Bitmap decode(File page) {
        // decodeFile returns null for a missing or unreadable file, and the later size checks then
        // throw NullPointerException.
        return BitmapFactory.decodeFile(page.getPath());
    }

    private static ScanItem lastDocument(long folderId) {
        // The list is ordered by id and its last entry is taken; an empty folder makes get(-1)
        // throw.
        List<ScanItem> docs = store().listChildren(folderId, 1, "id");
        return docs.get(docs.size() - 1);
    }

    private static void assertSize(int width, int height, Bitmap bitmap, int delta) {
        // Each side is compared within delta pixels, with the ints widened for the double overload
        // of assertEquals.
        assertEquals(width, bitmap.getWidth(), delta);
        assertEquals(height, bitmap.getHeight(), delta);
    }

    private static void assertGray(Bitmap bitmap) {
        // Samples every seventh row down the centre column, and each channel must be within 2 of
        // the next.
        for (int y = 0; y < bitmap.getHeight(); y += 7) {
            int pixel = bitmap.getPixel(bitmap.getWidth() / 2, y);
            assertEquals(Color.red(pixel), Color.green(pixel), 2);
            assertEquals(Color.green(pixel), Color.blue(pixel), 2);
        }
    }

    private static int darkPixels(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // A pixel counts as dark when its green channel is below 128; only green is read.
                count += Color.green(bitmap.getPixel(x, y)) < 128 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void scanMakesNamedDocumentInOpenFolder() throws Exception {
        MainActivity main = startMain();
        clickMenu(main, R.id.action_new_folder);
        enterName("Bills");
        click(row(main, R.id.recyclerViewFolder, 0));
        ScanItem folder = store().listChildren(0, 0, null).get(0);
        // The first scan, saved without renaming, takes the suggested name "New Doc " plus today's
        // date in yyyy-MM-dd form.
        cropAndSave(main, takeImage(main));
        String suggested = "New Doc " + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        assertEquals(suggested, lastDocument(folder.id).name);

        ProcessingActivity processing = takeImage(main, jpeg(pagePhoto(800, 1000)));
        File camera = ImageUtils.getCameraCacheFile();
        assertTrue(camera.exists());
        // The photo is written to the camera cache file, its absolute path goes in the intent, and
        // the open folder is passed as extra_item.
        assertEquals(camera.getAbsolutePath(), processing.getIntent().getStringExtra("extra_image_internal_path"));
        assertEquals(folder, processing.getIntent().getSerializableExtra("extra_item"));
        tap(processing, 0, R.id.ivCheck);
        TextView name = step(processing, 1).findViewById(R.id.tvDocumentName);
        // A second document on the same day gets "(1)" appended, so its name differs from the
        // first.
        assertEquals(suggested + "(1)", name.getText().toString());
        click(name);
        enterName("Receipt");
        // Back to crop and on again keeps the chosen name.
        tap(processing, 1, R.id.ivBack);
        tap(processing, 0, R.id.ivCheck);
        assertEquals("Receipt", name.getText().toString());
        save(main, processing);

        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
        ScanItem doc = lastDocument(folder.id);
        assertEquals("Receipt", doc.name);
        List<ScanItem> pages = store().listPages(doc);
        assertEquals(1, pages.size());
        // The page drawn in the photo spans 560 x 780 of its 800 x 1000.
        assertSize(560, 780, BitmapFactory.decodeFile(pages.get(0).imageUri), 30);
        // Saving removes the camera cache file.
        assertFalse(camera.exists());
        TextView shown = row(main, R.id.recyclerViewDoc, 0).findViewById(R.id.tvItemName);
        assertEquals("Receipt", shown.getText().toString());
    }

    @Test
    public void scanAndJpegQualityShapeSavedPage() throws Exception {
        MainActivity main = startMain();
        byte[] photo = jpeg(pagePhoto(2000, 3000));
        // By default the longest side is cut to 2560 and the JPEG quality is 50.
        ProcessingActivity processing = takeImage(main, photo);
        tap(processing, 0, R.id.ivCheck);
        save(main, processing);
        File capped = lastPage();
        // Once these two preferences are changed, the second save keeps the full photo size; the
        // ratio check below shows its height is 3000.
        AppPreferences.getInstance().setSizeAsProcessSpeed(0);
        AppPreferences.getInstance().setImageQuality(100);
        processing = takeImage(main, photo);
        tap(processing, 0, R.id.ivCheck);
        save(main, processing);
        File full = lastPage();

        Bitmap small = decode(capped);
        Bitmap large = decode(full);
        // The height ratio is 3000 / 2560, about 1.17, within 0.01.
        assertEquals(3000f / 2560f, (float) large.getHeight() / small.getHeight(), 0.01f);
        // Quality 100 spends far more bytes on a pixel than quality 50.
        float pixels = (float) large.getWidth() * large.getHeight() / (small.getWidth() * small.getHeight());
        // pixels is about 1.17 squared, roughly 1.37, so the full file must exceed about 1.5 ×
        // 1.37 ≈ 2.06 times the capped file's bytes.
        assertTrue(full.length() > 1.5f * pixels * capped.length());
    }

    @Test
    public void scanIntoOpenDocumentAddsPage() throws Exception {
        MainActivity main = startMain();
        cropAndSave(main, takeImage(main));
        click(row(main, R.id.recyclerViewDoc, 0));
        ScanItem doc = store().listChildren(0, 1, null).get(0);
        ProcessingActivity processing = takeImage(main);
        // With a document open, that document is passed as extra_item in place of a folder.
        assertEquals(doc, processing.getIntent().getSerializableExtra("extra_item"));
        tap(processing, 0, R.id.ivCheck);
        // The top row of the effect step is hidden when the page goes into an existing document.
        assertEquals(View.GONE, step(processing, 1).findViewById(R.id.lnTop).getVisibility());
        save(main, processing);

        // No new document is made: the page joins doc at positions 1 and 2, and the second row
        // shows its number zero-padded as "02".
        assertEquals(1, store().listChildren(0, 1, null).size());
        List<ScanItem> pages = store().listPages(doc);
        assertEquals(2, pages.size());
        assertEquals(1, pages.get(0).itemPosition);
        assertEquals(2, pages.get(1).itemPosition);
        TextView number = row(main, R.id.recyclerView, 1).findViewById(R.id.tvPageNumber);
        assertEquals("02", number.getText().toString());
    }

    @Test
    public void cropPageFramesRotatesAndRefusesBadCorners() throws Exception {
        MainActivity main = startMain();
        // Bytes that are not an image give a toast and close the activity at once.
        ProcessingActivity unreadable = takeImage(main, "not an image".getBytes());
        assertEquals("Cannot read the file.", ShadowToast.getTextOfLatestToast());
        assertTrue(unreadable.isFinishing());

        // A plain photo, dark at its top left: no page is found, so the whole photo is framed.
        Bitmap photo = plain(300, 200, Color.LTGRAY);
        new Canvas(photo).drawRect(0, 0, 30, 30, new Paint());
        ProcessingActivity processing = takeImage(main, jpeg(photo));
        // Rotating right turns 300 x 200 into 200 x 300 and moves the dark top-left square to the
        // top right, so (190, 10) is dark.
        tap(processing, 0, R.id.ivRotateRight);
        tap(processing, 0, R.id.ivCheck);
        assertSize(200, 300, preview(processing), 0);
        assertTrue(Color.green(preview(processing).getPixel(190, 10)) < 100);
        tap(processing, 1, R.id.ivBack);
        // Rotations add up: the earlier right turn stays, so a left turn brings back 300 x 200
        // with the square at (10, 10).
        tap(processing, 0, R.id.ivRotateLeft);
        tap(processing, 0, R.id.ivCheck);
        assertSize(300, 200, preview(processing), 0);
        assertTrue(Color.green(preview(processing).getPixel(10, 10)) < 100);
        tap(processing, 1, R.id.ivBack);

        // Dragging the bottom right corner near the middle leaves an angle of about 170 degrees.
        CropView cropView = step(processing, 0).findViewById(R.id.cropView);
        // These are image coordinates of the bottom right corner and its drop point. Both pass
        // through imageToView before their x and y are used as touch positions.
        Point from = new Point(300, 200);
        Point to = new Point(135, 90);
        cropView.imageToView(from);
        cropView.imageToView(to);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            Point at = action == MotionEvent.ACTION_DOWN ? from : to;
            // Down lands on the corner, and move and up land on the new spot, all at time 0 with
            // no meta state.
            cropView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float) at.x, (float) at.y, 0));
        }
        tap(processing, 0, R.id.ivCheck);
        TextView message = latestDialog().findViewById(R.id.tvMessage);
        assertEquals("Cannot crop the image. Please adjust the corners.", message.getText().toString());
        // The refused crop keeps the pager on the crop step.
        assertEquals(0, ((ViewPager) processing.findViewById(R.id.viewPager)).getCurrentItem());

        // On a page photo the frame button switches between the whole photo and the page.
        processing = takeImage(main, jpeg(pagePhoto(400, 500)));
        // The crop starts on the detected page, so the first tap frames the whole 400 x 500 photo
        // and the second goes back to the page.
        tap(processing, 0, R.id.ivCropFrame);
        tap(processing, 0, R.id.ivCheck);
        assertSize(400, 500, preview(processing), 0);
        tap(processing, 1, R.id.ivBack);
        tap(processing, 0, R.id.ivCropFrame);
        tap(processing, 0, R.id.ivCheck);
        // The page comes out at 280 x 390, the same 0.7 and 0.78 shares of the photo as 560 x 780
        // of 800 x 1000 in the first test.
        assertSize(280, 390, preview(processing), 30);

        // Back while the crop still runs leaves the scan, and the crop goes nowhere.
        tap(processing, 1, R.id.ivBack);
        // Held tasks run only at runHeld, after back has been pressed.
        List<Runnable> cropping = holdTasks();
        assertTrue(step(processing, 0).findViewById(R.id.ivCheck).performClick());
        processing.onBackPressed();
        runHeld(cropping);
        // Once the held crop has run, the activity is finishing and has not moved to the effect
        // step.
        assertTrue(processing.isFinishing());
        assertEquals(0, ((ViewPager) processing.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void effectModesAndLevelsReachSavedPage() throws Exception {
        MainActivity main = startMain();
        ProcessingActivity processing = takeImage(main, jpeg(plain(300, 200, Color.rgb(200, 120, 60))));
        tap(processing, 0, R.id.ivCheck);
        // Before any mode is chosen, the plain colour survives the crop: red stays near 200 and
        // blue near 60, within 8.
        int original = preview(processing).getPixel(150, 100);
        assertEquals(200, Color.red(original), 8);
        assertEquals(60, Color.blue(original), 8);
        // Choosing grayscale before saving makes the saved page gray.
        tap(processing, 1, R.id.grayscaleView);
        save(main, processing);
        assertGray(decode(lastPage()));

        // The next scan opens in the last mode; B/W levels 5 and 1 erode and dilate the text.
        Bitmap photo = pagePhoto(400, 500);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(photo).drawRect(150, 100, 250, 120, red);
        processing = takeImage(main, jpeg(photo));
        tap(processing, 0, R.id.ivCheck);
        // The new scan opens in grayscale, the mode used for the last save.
        assertGray(preview(processing));
        tap(processing, 1, R.id.bwView);
        tap(processing, 1, R.id.actionLevel5);
        int eroded = darkPixels(preview(processing));
        tap(processing, 1, R.id.actionLevel1);
        int dilated = darkPixels(preview(processing));
        // Level 5 must leave more than 1.2 times the dark pixels of level 1, and the message shows
        // both counts if it does not.
        assertTrue(eroded + " > " + dilated, eroded > dilated * 1.2);
        save(main, processing);
        // The saved page keeps the last level chosen, 1, so its dark count is within 5% of the
        // level 1 preview.
        assertEquals(dilated, darkPixels(decode(lastPage())), dilated * 0.05);
    }
}
