/*
 * Finds a document's four corners in a photo, straightens and crops it, and filters the result.
 * detectCorners shrinks the bitmap and turns it into an edge map. It picks the largest contour
 * whose polygon approximation has 4 to 10 vertices and hands those vertices to
 * QuadrilateralSearch, which keeps the largest-area choice of four after CornerOrderSearch puts
 * each in drawing order. cropToQuad maps such corners onto their bounding box with a perspective
 * warp. Both nested search classes keep their working state in static fields, so concurrent calls
 * would overwrite each other's state. processByMode selects one of the bitmap filters by an
 * integer mode.
 */
package com.dravatro.kingscanner.imageprocessing;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.dravatro.kingscanner.ScannerApplication;
import com.dravatro.kingscanner.util.ImageUtils;
import com.dravatro.kingscanner.util.Logger;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Document scanning helpers: corner detection, perspective crop and bitmap filters.
 */
public class DocumentProcessor {

    /**
     * Contrast factor that binarize and adaptiveEnhance pass to the GPU contrast filter; the
     * contrast methods treat 1 as no change and skip the filter for it.
     */
    private static final float ENHACE_CONTRAST_LIMIT = 4;

    // angle between the vectors point1->center and point2->point3
    public static double angleBetween(
            Point point1, Point center, Point point2, Point point3, boolean absolute) {
        double deltaX1 = center.x - point1.x;
        double deltaY1 = center.y - point1.y;
        double deltaX2 = point3.x - point2.x;
        double deltaY2 = point3.y - point2.y;
        // The cosine is the dot product divided by both lengths. Example: point1 (0,0), center
        // (1,0), point2 (0,0), point3 (0,1) gives vectors (1,0) and (0,1), cosine 0, result π/2.
        // With absolute set, the result falls in 0..π/2, so a vector and its reverse give the same
        // angle.
        double cosine = (deltaX1 * deltaX2 + deltaY1 * deltaY2) /
                (Math.hypot(deltaX1, deltaY1) * Math.hypot(deltaX2, deltaY2));
        return Math.acos(absolute ? Math.abs(cosine) : cosine);
    }

    /**
     * Area as half the product of the diagonals times the sine of the angle between them, so
     * corners must be in cyclic order for 0–2 and 1–3 to be the diagonals. Example: square
     * (0,0),(2,0),(2,2),(0,2) has diagonals 2√2 and angle π/2, giving 8/2 = 4. Returns -1 for null
     * or non-4 input, below any real area.
     */
    private static double quadArea(Point[] corners) {
        if (corners == null || corners.length != 4) {
            return -1;
        }
        // Folding the angle with absolute is harmless here because sin(θ) equals sin(π−θ).
        double angle = angleBetween(corners[0], corners[2], corners[1], corners[3], true);
        double diagonal1 = Math.hypot(corners[2].x - corners[0].x, corners[2].y - corners[0].y);
        double diagonal2 = Math.hypot(corners[3].x - corners[1].x, corners[3].y - corners[1].y);
        return Math.sin(angle) * diagonal1 * diagonal2 / 2;
    }

    /**
     * Returns the axis-aligned box in the order (minX,minY), (maxX,minY), (maxX,maxY),
     * (minX,maxY). With y growing downward, that is top-left, top-right, bottom-right,
     * bottom-left, the reference order used by orderCorners and cropToQuad.
     */
    private static Point[] boundingBoxCorners(Point[] corners) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = Double.MIN_VALUE, maxY = Double.MIN_VALUE;
        for (Point corner : corners) {
            if (corner.x < minX) minX = corner.x;
            if (corner.y < minY) minY = corner.y;
            if (corner.x > maxX) maxX = corner.x;
            if (corner.y > maxY) maxY = corner.y;
        }

        Point[] rect = new Point[4];
        rect[0] = new Point();
        rect[0].x = minX;
        rect[0].y = minY;
        rect[1] = new Point();
        rect[1].x = maxX;
        rect[1].y = minY;
        rect[2] = new Point();
        rect[2].x = maxX;
        rect[2].y = maxY;
        rect[3] = new Point();
        rect[3].x = minX;
        rect[3].y = maxY;
        return rect;
    }

    /**
     * Rotates the cyclic order in place, without reversing it, so that index 0 is the corner
     * nearest the box's top-left. The same array object is returned. Null or non-4 arrays come
     * back untouched.
     */
    public static Point[] orderCorners(Point[] corners) {
        if (corners == null || corners.length != 4) {
            return corners;
        }

        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = Double.MIN_VALUE, maxY = Double.MIN_VALUE;
        for (Point corner : corners) {
            if (corner.x < minX) minX = corner.x;
            if (corner.y < minY) minY = corner.y;
            if (corner.x > maxX) maxX = corner.x;
            if (corner.y > maxY) maxY = corner.y;
        }

        // The snapshot is needed because the final loop overwrites corners while still reading
        // rotated positions from the original order.
        Point[] copied = PointCopy.copyPoints(corners);
        Point[] boundingRect = boundingBoxCorners(corners);
        int rotations = 0;
        double minimumDistance = Double.MAX_VALUE;

        // pick the rotation that lies closest to the bounding box corners
        for (int shift = 0; shift < 4; shift++) {
            double distance = 0.0;

            for (int index = 0; index < 4; index++) {
                // For shift s, copied[s] is compared with the box's top-left, copied[s+1] with its
                // top-right, and so on around the cycle.
                int shiftedIndex = (shift + index) % 4;
                distance += Math.hypot(
                        copied[shiftedIndex].x - boundingRect[index].x,
                        copied[shiftedIndex].y - boundingRect[index].y);
            }

            if (distance < minimumDistance) {
                rotations = shift;
                minimumDistance = distance;
            }
        }

        // Example: input TR, BR, BL, TL matches best at rotations 3, so corners becomes copied[3],
        // copied[0], copied[1], copied[2], which is TL, TR, BR, BL.
        for (int index = 0; index < 4; index++) {
            corners[index].x = copied[(index + rotations) % 4].x;
            corners[index].y = copied[(index + rotations) % 4].y;
        }
        return corners;
    }

    /**
     * Returns four corners in the source bitmap's pixel coordinates. It returns null when no
     * contour qualifies, the quad fails the angle check, or the quad covers less than a sixteenth
     * of the shrunk image.
     */
    public static Point[] detectCorners(Bitmap sourceBitmap) {
        Matrix shrinkMatrix = new Matrix();
        // Detection runs on a copy scaled by this factor (computed with a 1280 limit); the corners
        // are divided by the same factor before returning.
        float shrinkScale = ImageUtils.computeScale(sourceBitmap.getWidth(),
                sourceBitmap.getHeight(), 1280);
        shrinkMatrix.postScale(shrinkScale, shrinkScale);
        Bitmap limitedBitmap = ImageUtils.transformBitmap(sourceBitmap, shrinkMatrix);

        Mat source = new Mat();
        Mat hierarchy = new Mat();
        Utils.bitmapToMat(limitedBitmap, source);
        // Grayscale, 5×5 blur to calm noise, then a mean adaptive threshold over 15×15
        // neighbourhoods gives a binary image that tolerates uneven lighting.
        Imgproc.cvtColor(source, source, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.GaussianBlur(source, source, new Size(5, 5), 0.0);
        Imgproc.adaptiveThreshold(source, source, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 15, 1.0);

        // apply morphological transformations to improve edge detection
        Mat rectKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT,
                new Size(4, 4));
        // Erosion shrinks white areas so thin bright specks vanish before Canny extracts edges
        // with hysteresis thresholds 65 and 120.
        Imgproc.erode(source, source, rectKernel);
        Imgproc.Canny(source, source, 65.0, 120.0);

        // dilate lines with most brightness
        Mat smallKernel = Imgproc.getStructuringElement(Imgproc.MORPH_CROSS,
                new Size(3, 3));
        Imgproc.dilate(source, source, smallKernel);
        ArrayList<MatOfPoint> contours = new ArrayList<>();
        // RETR_EXTERNAL keeps outer contours only, and CHAIN_APPROX_SIMPLE stores straight runs by
        // their endpoints.
        Imgproc.findContours(source, contours, hierarchy,
                Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        hierarchy.release();
        source.release();
        smallKernel.release();

        if (contours.isEmpty()) {
            return null;
        }

        MatOfPoint maxContour = null;
        double maxArea = 0;
        for (int index = 0; index < contours.size(); index++) {
            MatOfPoint contour = contours.get(index);
            double area = Imgproc.contourArea(contour);
            // The polygon test only runs for contours that beat the current best area, so smaller
            // contours skip the approximation work.
            if (area > maxArea) {
                MatOfPoint2f contour2F = new MatOfPoint2f(contour.toArray());
                double perimeterOf2F = Imgproc.arcLength(contour2F, true);
                MatOfPoint2f approx2F = new MatOfPoint2f();
                // The tolerance is 2% of the perimeter: a contour 2000 px around may deviate 40 px
                // from its polygon.
                Imgproc.approxPolyDP(contour2F, approx2F, 0.02 * perimeterOf2F, true);
                Point[] approxPoints = approx2F.toArray();
                if (approxPoints.length < 4 || approxPoints.length > 10) {
                    // It doesn't matter if is the largest contour,
                    // only contours approximated by 4 to 10 points are kept
                    continue;
                }
                maxArea = Imgproc.contourArea(contour);
                maxContour = contour;
            }
        }

        if (maxContour != null) {
            // The approximation is redone for the winning contour because the loop keeps only the
            // contour, not its polygon.
            MatOfPoint2f contour2F = new MatOfPoint2f(maxContour.toArray());
            double perimeter = Imgproc.arcLength(contour2F, true);
            MatOfPoint2f approx = new MatOfPoint2f();
            Imgproc.approxPolyDP(contour2F, approx, 0.02 * perimeter, true);

            // Tries every choice of four among the 4 to 10 approximated vertices and returns the
            // ordered one with the largest area.
            Point[] corners = QuadrilateralSearch.findLargestQuad(approx.toArray());

            // The threshold uses integer division on the shrunk size. Example: 1280×960 needs at
            // least 1228800 / 16 = 76800 square pixels.
            if (isValidQuadrilateral(corners) && quadArea(corners) >=
                    limitedBitmap.getWidth() * limitedBitmap.getHeight() / 16) {
                for (Point corner : corners) {
                    // Example: with scale 0.5, a corner at x 300 on the shrunk image maps back to
                    // x 600.
                    corner.x /= shrinkScale;
                    corner.y /= shrinkScale;
                }
                return corners;
            }
        }
        return null;
    }

    /**
     * Checks the angle at each corner on an ordered copy, leaving the caller's array alone.
     */
    public static boolean isValidQuadrilateral(Point[] corners) {
        corners = CornerOrderSearch.orderPoints(PointCopy.copyPoints(corners));

        // if some angle is wider than 150 degrees (in radians) it is not valid
        for (int index = 0; index < corners.length; index++) {
            Point vertexPoint = corners[index];
            Point prevPoint = corners[(index + 1) % corners.length];
            Point nextPoint = corners[(index + 2) % corners.length];
            // Measures the angle at prevPoint between the directions to vertexPoint and nextPoint,
            // so each pass covers the corner after index. A rectangle gives π/2 everywhere and
            // passes.
            double angle = angleBetween(prevPoint, vertexPoint, prevPoint, nextPoint, false);
            if (angle > 5 * Math.PI / 6) {
                return false;
            }
        }
        return true;
    }

    /**
     * Orders points along the shortest closed path through them. Point 0 is kept first and every
     * order of the rest is tried, (n−1)! tours, six for four points. The winding is then fixed
     * and, for four points, the order is rotated to start at the top-left.
     */
    public static class CornerOrderSearch {
        private static Point[] inputPoints;
        private static Point[] orderedPoints;
        private static int pointCount;
        private static int[] permutation;
        private static int[] used;
        private static float bestPerimeter;
        private static float currentPerimeter;

        /**
         * Fixes the winding so that, with y downward, points run top-left, top-right,
         * bottom-right, bottom-left.
         */
        private static void reverseIfClockwise() {
            if (pointCount < 3) {
                return;
            }

            // normal of the first edge compared with the direction to the last point
            double v1x = orderedPoints[0].y - orderedPoints[1].y;
            double v1y = orderedPoints[1].x - orderedPoints[0].x;
            double v2x = orderedPoints[pointCount - 1].x - orderedPoints[0].x;
            double v2y = orderedPoints[pointCount - 1].y - orderedPoints[0].y;

            // An angle of at most π/2 is the same as a non-negative dot product, meaning the last
            // point lies on the side v1 points to.
            if (Math.acos((v1x * v2x + v1y * v2y) / (Math.hypot(v1x, v1y) * Math.hypot(v2x, v2y))) <= Math.PI / 2) {
                return;
            }

            // reverse points
            Point[] input = PointCopy.copyPoints(orderedPoints);
            // The reversal keeps index 0 in place: for four points the new order is 0, 3, 2, 1.
            for (int index = 0; index < pointCount; ++index) {
                orderedPoints[index].x = input[(pointCount - index) % pointCount].x;
                orderedPoints[index].y = input[(pointCount - index) % pointCount].y;
            }
        }

        /**
         * Depth-first search over tours. permutation holds the indices placed so far, used marks
         * taken points, and currentPerimeter is the open path length. At full depth, the closing
         * edge back to point 0 is added and the tour kept if it is shortest.
         */
        private static void search(int depth) {
            if (depth == pointCount) {
                Point origin = inputPoints[0];
                Point last = inputPoints[permutation[depth - 1]];
                float closingDistance = (float) Math.hypot(last.x - origin.x, last.y - origin.y);

                if (currentPerimeter + closingDistance < bestPerimeter) {
                    bestPerimeter = currentPerimeter + closingDistance;
                    for (int index = 0; index < pointCount; index++) {
                        orderedPoints[index].x = inputPoints[permutation[index]].x;
                        orderedPoints[index].y = inputPoints[permutation[index]].y;
                    }
                }
                return;
            }

            // A partial path already as long as the best closed tour cannot improve on it, so the
            // branch is cut.
            if (currentPerimeter >= bestPerimeter) {
                return;
            }

            for (int candidate = 1; candidate < pointCount; ++candidate) {
                if (used[candidate] == 1) continue;

                Point current = inputPoints[candidate];
                Point previous = inputPoints[permutation[depth - 1]];
                float segment = (float) Math.hypot(current.x - previous.x, current.y - previous.y);

                permutation[depth] = candidate;
                used[candidate] = 1;
                currentPerimeter += segment;

                search(depth + 1);

                // Undoing the choice restores the shared state so the next candidate starts from
                // the same partial path.
                permutation[depth] = -1;
                used[candidate] = 0;
                currentPerimeter -= segment;
            }
        }

        public static Point[] orderPoints(Point[] sourcePoints) {
            // Works on copies and writes into new Point objects, so the caller's points are never
            // changed.
            inputPoints = PointCopy.copyPoints(sourcePoints);
            pointCount = sourcePoints.length;
            orderedPoints = new Point[pointCount];
            for (int index = 0; index < pointCount; index++) {
                orderedPoints[index] = new Point();
            }
            permutation = new int[pointCount];
            used = new int[pointCount];
            // Fixing point 0 as the start removes tours that differ only by their starting point.
            used[0] = 1;
            permutation[0] = 0;
            currentPerimeter = 0;
            bestPerimeter = Float.MAX_VALUE;

            search(1);
            reverseIfClockwise();

            // orderCorners only rotates four-point results; other counts are returned in tour
            // order.
            return DocumentProcessor.orderCorners(orderedPoints);
        }
    }

    /**
     * Picks the four contour points enclosing the largest area.
     */
    public static class QuadrilateralSearch {
        private static int count;
        private static double bestArea;
        private static Point[] candidates;
        private static Point[] current;
        private static Point[] bestQuad;
        private static int[] used;


        /**
         * Visits every ordered choice of four distinct indices. With 10 points that is 10·9·8·7 =
         * 5040 choices, each ordered and measured. The strict comparison keeps the first of equal
         * areas.
         */
        private static void chooseCombination(int depth) {
            if (depth == 4) {
                Point[] orderedQuad = CornerOrderSearch.orderPoints(PointCopy.copyPoints(current));
                double area = quadArea(orderedQuad);
                if (area > bestArea) {
                    bestArea = area;
                    bestQuad = PointCopy.copyPoints(orderedQuad);
                }
                return;
            }

            for (int index = 0; index < count; index++) {
                if (used[index] == 0) {
                    used[index] = 1;
                    current[depth] = candidates[index];
                    chooseCombination(depth + 1);
                    used[index] = 0;
                    current[depth] = null;
                }
            }
        }

        public static Point[] findLargestQuad(Point[] contourPoints) {
            candidates = contourPoints;
            // Exactly four points skip the search and are only ordered. CornerOrderSearch works on
            // a copy, so the contour array keeps its order.
            if (candidates.length < 4) return null;
            if (candidates.length == 4) {
                return CornerOrderSearch.orderPoints(candidates);
            }
            count = candidates.length;
            used = new int[count];
            bestArea = 0;
            current = new Point[4];
            chooseCombination(0);
            return bestQuad;
        }
    }

    /**
     * Takes corners in source pixel coordinates and reorders the caller's array in place. The quad
     * is warped onto its bounding box, and the output Mat keeps the source size so the box still
     * fits. Then the box region is cut out.
     */
    public static Bitmap cropToQuad(Bitmap sourceBitmap, Point[] corners) {
        corners = DocumentProcessor.orderCorners(corners);
        Point[] rectCorners = boundingBoxCorners(corners);

        MatOfPoint2f quadPoints = new MatOfPoint2f(corners);
        MatOfPoint2f rectPoints = new MatOfPoint2f(rectCorners);
        Mat perspectiveMatrix = Imgproc.getPerspectiveTransform(quadPoints, rectPoints);
        Mat outputImage = new Mat();
        Utils.bitmapToMat(sourceBitmap, outputImage);
        Mat finalImage = new Mat();
        Imgproc.warpPerspective(outputImage, finalImage, perspectiveMatrix, outputImage.size());

        double minX = Double.MAX_VALUE, maxX = Double.MIN_VALUE;
        double minY = Double.MAX_VALUE, maxY = Double.MIN_VALUE;
        for (Point corner : corners) {
            if (corner.x < minX) minX = corner.x;
            if (corner.y < minY) minY = corner.y;
            if (corner.x > maxX) maxX = corner.x;
            if (corner.y > maxY) maxY = corner.y;
        }

        // Clamping keeps the submatrix inside the warped image. Example: minX −12 becomes 0, and
        // maxX 1030 on a 1024-wide image becomes 1024. The casts then truncate toward zero.
        minY = Math.max(0, minY);
        maxY = Math.min(finalImage.rows(), maxY);
        minX = Math.max(0, minX);
        maxX = Math.min(finalImage.cols(), maxX);
        // The submatrix shares pixels with finalImage, so it is copied into the bitmap before
        // either is released.
        Mat cropped = finalImage.submat((int) minY, (int) maxY, (int) minX, (int) maxX);

        Bitmap resultBitmap = Bitmap.createBitmap(cropped.cols(), cropped.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(cropped, resultBitmap);
        perspectiveMatrix.release();
        outputImage.release();
        cropped.release();
        finalImage.release();
        quadPoints.release();
        rectPoints.release();
        return resultBitmap;
    }

    /**
     * Runs a GPU filter chain, grayscale then contrast, using the application instance as context.
     * A contrast of 1 adds no contrast stage.
     */
    public static Bitmap toGrayscaleWithContrast(Bitmap sourceBitmap,
                                                 float contrast) {
        GPUImage gpuImage = new GPUImage(ScannerApplication.getInstance());
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
        filterGroup.addFilter(new GPUImageGrayscaleFilter());
        if (contrast != 1) {
            filterGroup.addFilter(new GPUImageContrastFilter(contrast));
        }
        gpuImage.setFilter(filterGroup);
        return gpuImage.getBitmapWithFilterApplied(sourceBitmap);
    }

    public static Bitmap toGrayscale(Bitmap sourceBitmap) {
        GPUImage gpuImage = new GPUImage(ScannerApplication.getInstance());
        gpuImage.setFilter(new GPUImageGrayscaleFilter());
        return gpuImage.getBitmapWithFilterApplied(sourceBitmap);
    }

    /**
     * Returns the same bitmap object when contrast is 1, otherwise a newly filtered bitmap.
     */
    public static Bitmap adjustContrast(Bitmap sourceBitmap,
                                        float contrast) {
        if (contrast != 1) {
            GPUImage gpuImage = new GPUImage(ScannerApplication.getInstance());
            GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
            if (contrast != 1) {
                filterGroup.addFilter(new GPUImageContrastFilter(contrast));
            }
            gpuImage.setFilter(filterGroup);
            return gpuImage.getBitmapWithFilterApplied(sourceBitmap);
        }

        return sourceBitmap;
    }

    public static Bitmap binarize(Bitmap sourceBitmap) {
        Mat mainImage = new Mat();

        Mat high, low, mask1, mask2;
        high = new Mat();
        low = new Mat();
        mask1 = new Mat();
        mask2 = new Mat();
        Utils.bitmapToMat(sourceBitmap, mainImage);
        Mat originalImage = mainImage.clone();
        Imgproc.cvtColor(mainImage, mainImage, Imgproc.COLOR_RGBA2GRAY);
        // A pixel survives into mask1 only if it passes two tests: it is brighter than its
        // Gaussian-weighted 25×25 neighbourhood minus 16, and it is above the global level 100.
        Imgproc.adaptiveThreshold(mainImage, high, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
                Imgproc.THRESH_BINARY, 25, 16.0);
        Imgproc.threshold(mainImage, low, 100.0, 255.0, Imgproc.THRESH_BINARY);
        Core.bitwise_and(high, low, mask1);

        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT,
                new Size(3, 3));
        // Eroding the white mask widens the dark strokes it leaves out, so text edges keep their
        // original pixels.
        Imgproc.erode(mask1, mask1, kernel);
        // Four channels are needed for the OR to line up with the RGBA image.
        Imgproc.cvtColor(mask1, mask1, Imgproc.COLOR_GRAY2RGBA);

        Utils.bitmapToMat(adjustContrast(sourceBitmap, ENHACE_CONTRAST_LIMIT), originalImage);
        // OR with 255 turns masked background pixels white. Pixels outside the mask keep the
        // contrast-enhanced colour.
        Core.bitwise_or(mask1, originalImage, originalImage);

        sourceBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(originalImage, sourceBitmap);
        mainImage.release();
        high.release();
        low.release();
        mask1.release();
        mask2.release();
        kernel.release();
        originalImage.release();
        return sourceBitmap;
    }

    /**
     * Builds the same background mask as binarize but ORs it with a grayscale, contrast-enhanced
     * copy, so the result is gray with a white background.
     */
    public static Bitmap adaptiveEnhance(Bitmap sourceBitmap) {
        long startTime = System.currentTimeMillis();
        Mat mainImage = new Mat();
        Mat high = new Mat();
        Mat low = new Mat();
        Mat mask2 = new Mat();

        Utils.bitmapToMat(sourceBitmap, mainImage);
        Imgproc.cvtColor(mainImage, mainImage, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.adaptiveThreshold(mainImage, high, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
                Imgproc.THRESH_BINARY, 25, 16.0);
        Imgproc.threshold(mainImage, low, 100.0, 255.0, Imgproc.THRESH_BINARY);
        Core.bitwise_and(high, low, mask2);

        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT,
                new Size(3, 3));
        Imgproc.erode(mask2, mask2, kernel);

        Bitmap grayBitmap = toGrayscaleWithContrast(sourceBitmap, ENHACE_CONTRAST_LIMIT);
        Utils.bitmapToMat(grayBitmap, mainImage);
        // The GPU grayscale output is still RGBA, so it is reduced to one channel to match the
        // mask.
        Imgproc.cvtColor(mainImage, mainImage, Imgproc.COLOR_RGBA2GRAY);
        Core.bitwise_or(mask2, mainImage, mainImage);

        sourceBitmap = Bitmap.createBitmap(grayBitmap.getWidth(), grayBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mainImage, sourceBitmap);
        mainImage.release();
        high.release();
        low.release();
        mask2.release();
        kernel.release();
        long endTime = System.currentTimeMillis();
        // Logs the elapsed milliseconds.
        Logger.debug("time " + (endTime - startTime));
        return sourceBitmap;
    }

    /**
     * Mode 0 binarizes, 2 converts to grayscale, 3 applies adaptiveEnhance; any other value,
     * including 1, returns the input bitmap itself.
     */
    public static Bitmap processByMode(Bitmap sourceBitmap, int mode) {
        switch (mode) {
            case 0:
                return binarize(sourceBitmap);
            case 2:
                return toGrayscale(sourceBitmap);
            case 3:
                return adaptiveEnhance(sourceBitmap);
        }
        return sourceBitmap;
    }

    public static Bitmap dilateImage(Bitmap source, int amount) {
        Mat mat = new Mat();
        Utils.bitmapToMat(source, mat);
        // A cross of amount×amount is applied to every RGBA channel, so bright regions grow and
        // dark strokes thin.
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_CROSS, new Size(amount, amount));
        Imgproc.dilate(mat, mat, element);
        Bitmap output = Bitmap.createBitmap(source.getWidth(),
                source.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, output);
        mat.release();
        element.release();
        return output;
    }

    public static Bitmap erodeImage(Bitmap source, int amount) {
        Mat mat = new Mat();
        Utils.bitmapToMat(source, mat);
        // Erosion with an amount×amount square grows dark regions, which thickens dark strokes on
        // a light page.
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(amount, amount));
        Imgproc.erode(mat, mat, element);
        Bitmap output = Bitmap.createBitmap(source.getWidth(),
                source.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, output);
        mat.release();
        element.release();
        return output;
    }
}
