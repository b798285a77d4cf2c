package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Stand-in for OpenCV's Android Utils (Android-only in the real OpenCV SDK, absent from
 * org.openpnp:opencv): converts between Bitmap and Mat on the CPU.
 */
public class Utils {

    private Utils() {
    }

    /** Fills mat as a CV_8UC4 RGBA image with the bitmap's size. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, argbToRgba(pixels));
    }

    /**
     * Writes a CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) Mat of the bitmap's exact size
     * into an ARGB_8888 bitmap.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Bitmap must be ARGB_8888");
        }
        if (mat.rows() != height || mat.cols() != width) {
            throw new IllegalArgumentException("Mat is " + mat.cols() + "x" + mat.rows()
                    + " but the bitmap is " + width + "x" + height);
        }
        int type = mat.type();
        if (type != CvType.CV_8UC1 && type != CvType.CV_8UC3 && type != CvType.CV_8UC4) {
            throw new IllegalArgumentException("Unsupported Mat type " + CvType.typeToString(type));
        }
        int channels = mat.channels();
        // A submat is not continuous; a clone lays its rows out back to back.
        Mat source = mat.isContinuous() ? mat : mat.clone();
        byte[] data = new byte[width * height * channels];
        if (data.length > 0) {
            source.get(0, 0, data);
        }
        if (source != mat) {
            source.release();
        }
        bmp.setPixels(toArgb(data, channels), 0, width, 0, 0, width, height);
    }

    private static byte[] argbToRgba(int[] pixels) {
        byte[] data = new byte[pixels.length * 4];
        for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
            int c = pixels[i];
            data[j] = (byte) (c >> 16);
            data[j + 1] = (byte) (c >> 8);
            data[j + 2] = (byte) c;
            data[j + 3] = (byte) (c >>> 24);
        }
        return data;
    }

    private static int[] toArgb(byte[] data, int channels) {
        int[] pixels = new int[data.length / channels];
        for (int i = 0, j = 0; i < pixels.length; i++, j += channels) {
            int r = data[j] & 0xFF;
            int g = channels == 1 ? r : data[j + 1] & 0xFF;
            int b = channels == 1 ? r : data[j + 2] & 0xFF;
            int a = channels == 4 ? data[j + 3] & 0xFF : 0xFF;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        return pixels;
    }
}
