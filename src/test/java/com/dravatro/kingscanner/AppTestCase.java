package com.dravatro.kingscanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dravatro.kingscanner.data.ItemStore;
import com.dravatro.kingscanner.ui.main.MainActivity;
import com.dravatro.kingscanner.ui.processing.ProcessingActivity;
import com.dravatro.kingscanner.util.AppPreferences;
import com.dravatro.kingscanner.util.ImageLoaderUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: each test starts the app as a user does, on a fresh store, and waits
 * for the background work that the screens start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Robolectric only prints what fails on a background thread; the test fails on it instead.
     */
    private static volatile Throwable backgroundCrash;

    @Before
    public void watchBackgroundThreads() {
        backgroundCrash = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> backgroundCrash = error);
    }

    /**
     * The app keeps its store and settings in singletons; the next test's application makes new
     * ones.
     */
    @After
    public void resetSingletons() throws Exception {
        settle();
        if (backgroundCrash != null) {
            throw new AssertionError("background thread crashed", backgroundCrash);
        }
        clearStatic(ItemStore.class, "instance");
        clearStatic(AppPreferences.class, "instance");
        clearStatic(ImageLoaderUtils.class, "instance");
        // FileProvider keeps the first test's directories for its authority.
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * AsyncTasks from execute() until their onPostExecute is posted. The pool's own counts miss a
     * task that is handed to a worker thread that has not started it yet.
     */
    private static final AtomicInteger tasks = new AtomicInteger();

    @Before
    public void countTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    /**
     * Holds the AsyncTasks started from now on, as if their thread had not reached them yet.
     */
    protected static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /**
     * Runs the held AsyncTasks and what they post, then counts new tasks again.
     */
    protected void runHeld(List<Runnable> held) {
        countTasks();
        held.forEach(Runnable::run);
        settle();
    }

    /**
     * Runs the main looper, with its delayed tasks, until the AsyncTasks have finished.
     */
    protected static void settle() {
        long end = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            boolean busy = tasks.get() > 0;
            quiet = busy ? 0 : quiet + 1;
            sleep(busy ? 20 : 5);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected static ItemStore store() {
        return ItemStore.getInstance();
    }

    /**
     * Starts MainActivity once ScannerApplication's root folder exists.
     */
    protected static MainActivity startMain() {
        long end = System.currentTimeMillis() + 10000;
        while (store().get(0, 0) == null && System.currentTimeMillis() < end) {
            sleep(10);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    protected static Menu menu(Activity activity) {
        settle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Taps a toolbar menu item, which must be showing.
     */
    protected static void clickMenu(Activity activity, int id) {
        Menu menu = menu(activity);
        assertTrue("menu item shown", menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        settle();
    }

    protected static void click(View view) {
        assertTrue(view.performClick());
        settle();
    }

    /**
     * The row of a list on screen, as the user taps it.
     */
    protected static View row(Activity activity, int listId, int position) {
        settle();
        RecyclerView list = activity.findViewById(listId);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rootView);
    }

    /**
     * The names a list shows, top to bottom.
     */
    protected static List<String> names(Activity activity, int listId) {
        settle();
        RecyclerView list = activity.findViewById(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvItemName)).getText().toString());
        }
        return names;
    }

    protected static View rowNamed(Activity activity, int listId, String name) {
        int position = names(activity, listId).indexOf(name);
        assertTrue("row " + name, position >= 0);
        return row(activity, listId, position);
    }

    protected static String title(AppCompatActivity activity) {
        settle();
        return activity.getSupportActionBar().getTitle().toString();
    }

    protected static void longClick(View view) {
        assertTrue(view.performLongClick());
        settle();
    }

    protected static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    protected static void clickInDialog(int id) {
        click(latestDialog().findViewById(id));
    }

    /**
     * Types a name into the showing EnterNameDialog and confirms it.
     */
    protected static void enterName(String name) {
        Dialog dialog = latestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.edtName)).setText(name);
        click(dialog.findViewById(R.id.tvRight));
    }

    /**
     * A photo of a white page with dark lines, tilted on a dark desk.
     */
    protected static Bitmap pagePhoto(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(60, 50, 40));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        Path page = new Path();
        page.moveTo(width * 0.20f, height * 0.15f);
        page.lineTo(width * 0.82f, height * 0.10f);
        page.lineTo(width * 0.85f, height * 0.88f);
        page.lineTo(width * 0.15f, height * 0.85f);
        page.close();
        canvas.drawPath(page, paint);
        paint.setColor(Color.rgb(30, 30, 30));
        for (int line = 0; line < 8; line++) {
            float y = height * (0.25f + line * 0.07f);
            canvas.drawRect(width * 0.30f, y, width * 0.70f, y + height * 0.015f, paint);
        }
        return bitmap;
    }

    protected static byte[] jpeg(Bitmap photo) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Taps the take-image button, plays the camera's part with a photo of a page and returns the
     * ProcessingActivity that the main screen starts on it.
     */
    protected static ProcessingActivity takeImage(MainActivity main) throws Exception {
        return takeImage(main, jpeg(pagePhoto(800, 1000)));
    }

    /**
     * Taps the take-image button and plays the camera: writes the photo through the content Uri
     * it is handed. Returns the ProcessingActivity that the main screen starts.
     */
    protected static ProcessingActivity takeImage(MainActivity main, byte[] photo) throws Exception {
        click(main.findViewById(R.id.ivTakeImage));
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        OutputStream out = main.getContentResolver().openOutputStream(output);
        out.write(photo);
        out.close();
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        ProcessingActivity processing = Robolectric.buildActivity(ProcessingActivity.class, intent).setup().get();
        settle();
        return processing;
    }

    /**
     * The view of ProcessingActivity's crop (0) or effect (1) page; both have a check button.
     */
    protected static View step(ProcessingActivity processing, int position) {
        return processing.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position).getView();
    }

    /**
     * Crops with the frame shown, saves with the effect shown and hands the result to the main
     * screen.
     */
    protected static void cropAndSave(MainActivity main, ProcessingActivity processing) {
        click(step(processing, 0).findViewById(R.id.ivCheck));
        save(main, processing);
    }

    /**
     * Saves on the effect page and hands the result to the main screen.
     */
    protected static void save(MainActivity main, ProcessingActivity processing) {
        click(step(processing, 1).findViewById(R.id.ivCheck));
        assertEquals(Activity.RESULT_OK, shadowOf(processing).getResultCode());
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        settle();
    }

    /**
     * Scans a page into what is open; a new document gets the name typed on the effect page, or
     * the suggested one for null.
     */
    protected static void scan(MainActivity main, String name) throws Exception {
        ProcessingActivity processing = takeImage(main);
        click(step(processing, 0).findViewById(R.id.ivCheck));
        if (name != null) {
            click(step(processing, 1).findViewById(R.id.tvDocumentName));
            enterName(name);
        }
        save(main, processing);
    }
}
