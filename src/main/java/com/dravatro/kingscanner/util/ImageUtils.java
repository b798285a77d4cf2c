package com.dravatro.kingscanner.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.dravatro.kingscanner.ScannerApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File, bitmap, date and grid helpers. Page images and PDFs live in the app's files directory and
 * the camera writes into its cache directory, where the FileProvider can hand them out.
 */
public class ImageUtils {

    private static Context context() {
        return ScannerApplication.getInstance();
    }

    private static File directory(File parent, String name) {
        File dir = new File(parent, name);
        dir.mkdirs();
        return dir;
    }

    public static File getPdfDirectory() {
        return directory(context().getFilesDir(), "pdf");
    }

    /**
     * The file the camera writes a new photo into; clearCameraCache removes it.
     */
    public static File getCameraCacheFile() {
        return new File(context().getCacheDir(), "camera.jpg");
    }

    public static void clearCameraCache() {
        getCameraCacheFile().delete();
    }

    /**
     * Scale that brings the longest side down to limit, or 1 when the image already fits.
     */
    public static float computeScale(int width, int height, int limit) {
        int longest = Math.max(width, height);
        return longest > limit ? (float) limit / longest : 1f;
    }

    public static Bitmap transformBitmap(Bitmap bitmap, Matrix matrix) {
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Deletes a file, or a folder with everything in it. True when nothing is left at the path.
     */
    public static boolean deleteFileTree(String path) {
        if (path == null) return true;
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileTree(child.getPath());
            }
        }
        return file.delete() || !file.exists();
    }

    public static String formatTimestamp(long timestamp) {
        return formatTimestampWithPattern(timestamp, "yyyyMMdd_HHmmss");
    }

    public static String formatTimestampWithPattern(long timestamp, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestamp));
    }

    /**
     * Number of grid columns of itemWidth pixels that fit across the screen, at least 1.
     */
    public static int computeSpan(float itemWidth) {
        int screenWidth = context().getResources().getDisplayMetrics().widthPixels;
        return Math.max(1, (int) (screenWidth / itemWidth));
    }

    /**
     * Margin on each side of an item so that the columns spread over the whole screen width.
     */
    public static int computeMargin(float itemWidth) {
        int screenWidth = context().getResources().getDisplayMetrics().widthPixels;
        int span = computeSpan(itemWidth);
        return Math.max(0, (int) ((screenWidth - span * itemWidth) / (span * 2)));
    }

    /**
     * The premium check: a subscription id has been stored after a purchase.
     */
    public static boolean hasStoredKey() {
        return !TextUtils.isEmpty(AppPreferences.getInstance().getPremiumUserSubscribeId());
    }

    /**
     * Decodes an image with its longest side capped at the scan quality setting (0 keeps the full
     * size). Returns null when the file is not a readable image.
     */
    public static Bitmap loadScaledBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        int limit = AppPreferences.getInstance().getSizeAsProcessSpeed();
        int longest = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Decode at the largest power-of-two reduction that stays above the limit, then scale.
        while (limit > 0 && longest / (options.inSampleSize * 2) >= limit) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || limit <= 0) {
            return bitmap;
        }

        float scale = computeScale(bitmap.getWidth(), bitmap.getHeight(), limit);
        if (scale < 1f) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = transformBitmap(bitmap, matrix);
        }
        return bitmap;
    }

    /**
     * Writes the bitmap as a new JPEG at the JPEG quality setting. Returns its path, or null when
     * it could not be written.
     */
    public static String saveBitmapToInternal(String prefix, Bitmap bitmap) {
        try {
            File file = File.createTempFile(prefix + "_", ".jpg", directory(context().getFilesDir(), "pages"));
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, AppPreferences.getInstance().getImageQuality(), out);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
