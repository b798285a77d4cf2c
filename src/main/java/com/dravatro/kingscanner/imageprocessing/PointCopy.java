/*
 * Makes a deep copy of a Point array, giving new Point objects with equal coordinates so later
 * in-place writes leave the source untouched.
 */
package com.dravatro.kingscanner.imageprocessing;

import org.opencv.core.Point;

public class PointCopy {
    public static Point[] copyPoints(Point[] points) {
        Point[] newPoints = new Point[points.length];

        for (int index = 0; index < points.length; index++) {
            newPoints[index] = new Point();
            newPoints[index].x = points[index].x;
            newPoints[index].y = points[index].y;
        }

        return newPoints;
    }
}
