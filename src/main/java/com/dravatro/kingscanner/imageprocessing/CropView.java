/*
 * Shows a bitmap scaled to fit inside a padded area of the view and lets the user drag four corner
 * handles over it, then crops the marked quadrilateral in the background. Corners arrive in image
 * pixel coordinates through setImage, restorePoints, resetToFullBound or applyMatrix, and refresh
 * recomputes the fit and converts them into view coordinates, which touch handling and drawing
 * use. cropImage converts a copy back before calling DocumentProcessor.cropToQuad, while
 * originalPoints stays in image coordinates as the reset target. While a corner is dragged, a
 * circular magnifier shows the image around it at twice image-pixel size, and lifting the finger
 * reorders the corners.
 */
package com.dravatro.kingscanner.imageprocessing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.util.Logger;

import org.opencv.core.Point;

@SuppressLint( "AppCompatCustomView" )
public class CropView extends ImageView {

    private Bitmap bitmap;

    /**
     * Margin in view pixels kept clear on every side of the fitted image by updateLayout.
     */
    private int padding = 100;
    /**
     * Corners in image coordinates used by restorePoints; refresh never converts this array, and
     * applyMatrix transforms it alongside points.
     */
    private Point[] originalPoints;
    /**
     * Corners in view coordinates after refresh; refresh converts this array in place, so it must
     * hold image coordinates whenever refresh is called.
     */
    private Point[] points;
    /**
     * Image-coordinate copy of the corners read by the background crop task.
     */
    private Point[] cropPoints;
    /**
     * True while a crop runs in the background; releaseImage then leaves its bitmap unrecycled.
     */
    private boolean cropping;
    /**
     * View pixels per image pixel; offsetX and offsetY place the image's top-left corner in the
     * view.
     */
    private double scale;
    private int offsetX;
    private int offsetY;
    /**
     * Last touch position, so each move applies only the change since the previous event.
     */
    private float touchX;
    private float touchY;
    private Paint outlinePaint = new Paint();
    private Paint handleFillPaint = new Paint();
    private Paint handleStrokePaint = new Paint();
    private int strokeWidth = 3;
    private int handleRadius = 35;
    /**
     * Index into points of the dragged corner, or -1 when none is selected; the magnifier draws
     * only while it is set.
     */
    private int selectedIndex = -1;
    private int scaledWidth;
    private int scaledHeight;
    private int magnifierRadius = 100;
    private int magnifierOffset = 30;
    /**
     * When false the magnifier moves to the top-right; onTouchEvent clears it while the finger is
     * in the top-left region the default position covers.
     */
    private boolean magnifierOnRight = true;

    /**
     * Whole-bitmap source and its fitted destination in the view, rebuilt by updateLayout and used
     * by onDraw.
     */
    Rect sourceRect;
    RectF viewRect;

    private Paint magnifierTextPaint = new Paint();
    private Paint magnifierFillPaint = new Paint();
    private Paint magnifierRingPaint = new Paint();

    public CropView( Context context ) {
        super( context );
    }

    public CropView( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    /**
     * Returns the index of the corner closest to (x, y) in view coordinates, with no distance
     * limit, so a touch anywhere selects some corner; ties keep the lower index, and no points
     * gives -1.
     */
    private int findNearestPoint( float x, float y ) {
        int index = -1;
        if ( points == null || points.length == 0 ) {
            return index;
        }
        double minDist = Double.MAX_VALUE;
        double dist;
        for ( int i = 0; i < points.length; i++ ) {
            dist = Math.hypot( x - points[i].x, y - points[i].y );
            if ( dist < minDist ) {
                index = i;
                minDist = dist;
            }
        }
        return index;
    }

    /**
     * Fits the bitmap inside the view minus padding on each side while keeping its aspect ratio,
     * comparing height/width ratios to pick the limiting side and centering along the other. For a
     * 2000x1000 bitmap in a 1080x1920 view the ratios are 0.5 and 1720/880, so width limits:
     * scaledWidth 880, scaledHeight 440, offsetX 100, offsetY 740, scale 0.44.
     */
    private void updateLayout() {
        if ( bitmap == null ) return;
        int W = getWidth();
        int H = getHeight();
        float widthRatioImage = ( float ) bitmap.getHeight() / ( float ) bitmap.getWidth();
        float widthRatioScreen = ( float ) ( H - padding * 2 ) / ( float ) ( W - padding * 2 );
        if ( widthRatioImage <= widthRatioScreen ) {
            scaledWidth = W - padding * 2;
            scaledHeight = ( scaledWidth * bitmap.getHeight() ) / bitmap.getWidth();
            offsetX = padding;
            offsetY = ( H - scaledHeight ) / 2;
            scale = ( double ) scaledWidth / ( double ) bitmap.getWidth();
        } else {
            scaledHeight = H - padding * 2;
            scaledWidth = ( scaledHeight * bitmap.getWidth() ) / bitmap.getHeight();
            offsetY = padding;
            offsetX = ( W - scaledWidth ) / 2;
            scale = ( double ) scaledHeight / ( double ) bitmap.getHeight();
        }
        sourceRect = new Rect( 0, 0, bitmap.getWidth(), bitmap.getHeight() );
        viewRect = new RectF( offsetX, offsetY, scaledWidth + offsetX, scaledHeight + offsetY );
    }

    /**
     * Returns the bitmap's corners in image coordinates as top-left, top-right, bottom-right,
     * bottom-left, or null without a bitmap.
     */
    private Point[] getFullBound(){
        if(bitmap==null)return null;
        Point[] corners=new Point[4];
        corners[0]=new Point();
        corners[0].x=0;
        corners[0].y=0;

        corners[1]=new Point();
        corners[1].x=bitmap.getWidth();
        corners[1].y=0;

        corners[2]=new Point();
        corners[2].x=bitmap.getWidth();
        corners[2].y=bitmap.getHeight();

        corners[3]=new Point();
        corners[3].x=0;
        corners[3].y=bitmap.getHeight();

        return corners;

    }

    /**
     * Copies originalPoints so the in-place conversion in refresh leaves the saved corners in
     * image coordinates.
     */
    public void restorePoints(){
        points=PointCopy.copyPoints(originalPoints);
        refresh();
    }

    /**
     * Points go back to image coordinates with the old layout, since refresh has not yet run for
     * the new bitmap; then both point sets are mapped by the matrix and shifted by the new
     * bitmap's width or height. For a 90-degree clockwise rotation, (x, y) maps to (-y, x), and
     * adding the new width, the old height H, gives (H - y, x). Expects four points.
     */
    public void applyMatrix( Bitmap bitmap, Matrix matrix,boolean isTranslateX ) {
        Logger.debug( "isTranslateX " + isTranslateX );
        this.bitmap=bitmap;
        //Convert
        for ( Point point : points ) {
            viewToImage( point );
        }
        //transform
        for ( int i = 0; i < 4; i++ ) {
            float values[] = new float[2];
            values[0] = ( float ) originalPoints[i].x;
            values[1] = ( float ) originalPoints[i].y;
            matrix.mapPoints( values );

            float pointValues[] = new float[2];
            pointValues[0] = ( float ) points[i].x;
            pointValues[1] = ( float ) points[i].y;
            matrix.mapPoints( pointValues );

            if(isTranslateX){
                originalPoints[i].x=values[0]+bitmap.getWidth();
                originalPoints[i].y = values[1];
                points[i].x=pointValues[0]+bitmap.getWidth();
                points[i].y = pointValues[1];
            }
            else {
                originalPoints[i].x=values[0];
                originalPoints[i].y = values[1]+bitmap.getHeight();
                points[i].x=pointValues[0];
                points[i].y = pointValues[1]+bitmap.getHeight();
            }

        }
        refresh();
    }

    /**
     * Stores copies of the given image-coordinate corners, or the full bitmap bounds when none are
     * given, so the caller's array is untouched by later conversions. With both arguments null the
     * bitmap field is cleared but the old corners stay.
     */
    public void setImage(Bitmap bitmap,Point[] points) {
        this.bitmap = bitmap;
        if(points==null)points=getFullBound();
        if(points==null)return;
        this.originalPoints = PointCopy.copyPoints(points);
        this.points =PointCopy.copyPoints(points);
        refresh();
    }

    /**
     * Draws a circle of radius magnifierRadius at the top-left, or top-right when magnifierOnRight
     * is false, showing the image around the dragged corner at twice image-pixel size.
     */
    public void drawMagnifier( Canvas canvas ) {
        if ( selectedIndex < 0 || bitmap == null ) return;

        magnifierFillPaint.setColor( Color.WHITE );
        magnifierFillPaint.setStyle( Paint.Style.FILL );
        magnifierFillPaint.setStrokeWidth( strokeWidth );

        magnifierRingPaint.setColor( Color.WHITE );
        magnifierRingPaint.setStyle( Paint.Style.STROKE );
        magnifierRingPaint.setStrokeWidth( strokeWidth + 1 );

        magnifierTextPaint.setAntiAlias( true );
        magnifierTextPaint.setColor( Color.WHITE );
        magnifierTextPaint.setTextSize( 45 );
        magnifierTextPaint.setStrokeWidth( 2 );
        magnifierTextPaint.setStyle( Paint.Style.STROKE );

        int viewCx = magnifierRadius + 20, viewCy = magnifierRadius + 20;
        if ( !magnifierOnRight ) {
            viewCx = canvas.getWidth() - magnifierRadius - 20;
        }

        // Converts a copy so the stored view-coordinate corner is not changed.
        Point imagePoint=new Point();
        imagePoint.x=points[selectedIndex].x;
        imagePoint.y=points[selectedIndex].y;
        viewToImage( imagePoint );
        int imgCx = ( int ) imagePoint.x, imgCy = ( int ) imagePoint.y;
        // pad image pixels on each side fill the circle's diameter after doubling: a 100-pixel
        // window becomes 200 view pixels.
        int pad = magnifierRadius / 2;
        Rect imageRect =
                new Rect( Math.max( imgCx - pad, 0 ), Math.max( imgCy - pad, 0 ), Math.min( imgCx + pad,
                        bitmap.getWidth() ), Math.min( imgCy + pad, bitmap.getHeight() ) );
        // Where the source window was clamped at the left or top edge, the destination shifts by
        // twice the clamped amount so the corner still lands at the center. With imgCx 20 and
        // viewCx 120, the source starts at 0, the destination at 60 + 20 = 80, and image x 20
        // lands at 80 + 40 = 120.
        Rect desRect = new Rect( Math.max( ( pad - imgCx ) * 2, 0 ) + viewCx - magnifierRadius,
                Math.max( ( pad - imgCy ) * 2, 0 ) + viewCy - magnifierRadius,
                Math.max( ( pad - imgCx ) * 2, 0 ) + ( imageRect.right - imageRect.left ) * 2 + viewCx - magnifierRadius,
                Math.max( ( pad - imgCy ) * 2, 0 ) + ( imageRect.bottom - imageRect.top ) * 2 + viewCy - magnifierRadius );

        Paint finalPaint = new Paint();
        finalPaint.setAntiAlias( true );
        finalPaint.setStyle( Paint.Style.FILL );
        finalPaint.setColor( Color.BLACK );
        // The black backing shows wherever clamping at the bitmap's edges leaves part of the
        // circle uncovered.
        canvas.drawCircle( viewCx, viewCy, magnifierRadius, finalPaint );

        Path path = new Path();
        path.addCircle( viewCx, viewCy, magnifierRadius + strokeWidth - 1, Path.Direction.CCW );
        // Clipping to a circle slightly larger than the ring keeps the square bitmap copy inside
        // the magnifier outline.
        canvas.clipPath( path );

        canvas.drawBitmap( bitmap, imageRect, desRect, finalPaint );
        canvas.drawLine( viewCx - 20, viewCy, viewCx + 20, viewCy, magnifierFillPaint );
        canvas.drawLine( viewCx, viewCy - 20, viewCx, viewCy + 20, magnifierFillPaint );
        canvas.drawCircle( viewCx, viewCy, magnifierRadius, magnifierRingPaint );
    }

    /**
     * The callback runs on the main thread after the background crop, unless the image was
     * released meanwhile.
     */
    public void cropImage( CropCallback callback ) {
        // The background task works on an image-coordinate copy, leaving the view-coordinate
        // points in place for drawing.
        cropPoints = PointCopy.copyPoints( points );
        for ( Point point : cropPoints )
            viewToImage( point );
        // Back may release the field's bitmap while the crop runs.
        final Bitmap source = bitmap;
        cropping = true;

        AsyncTask<Void, Void, Bitmap> cropTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground( Void... voids ) {
                return DocumentProcessor.cropToQuad( source, cropPoints );
            }

            @Override
            protected void onPostExecute( Bitmap bitmap ) {
                super.onPostExecute( bitmap );
                cropping = false;
                // A released view has left the scan, so the crop goes nowhere.
                if ( callback != null && CropView.this.bitmap != null ) callback.onCropped( bitmap );
            }
        };
        cropTask.execute();
    }



    /**
     * Maps image to view coordinates in place using the current layout; viewToImage is its
     * inverse. With scale 0.44 and offsets 100 and 740, image point (1000, 500) becomes (540,
     * 960).
     */
    public void imageToView( Point point ) {
        point.x = point.x * scale + offsetX;
        point.y = point.y * scale + offsetY;
    }

    /**
     * Unlike setImage, keeps originalPoints, so restorePoints still returns to the earlier
     * corners.
     */
    public void resetToFullBound(){
        points=getFullBound();
        refresh();
    }

    public void viewToImage( Point point ) {
        point.x = ( point.x - offsetX ) / scale;
        point.y = ( point.y - offsetY ) / scale;
    }

    /**
     * Skips recycling while a crop runs, since the background task still reads that bitmap, and
     * clears the corners so touches and drawing do nothing.
     */
    public void releaseImage(){
        if(bitmap!=null && !cropping){
            bitmap.recycle();
        }
        bitmap=null;
        originalPoints=null;
        points=null;
        refresh();
    }

    /**
     * Checks the corners as currently stored, in view coordinates.
     */
    public boolean arePointsValid(){
        return DocumentProcessor.isValidQuadrilateral(points);
    }

    /**
     * Converts points in place each time, so every call must follow a fresh assignment of
     * image-coordinate corners, or they would be scaled twice. With a null bitmap updateLayout
     * keeps the old rectangles, and onDraw's bitmap check keeps them unused.
     */
    public void refresh() {
        updateLayout();

        if ( points != null ) {
            for ( Point point : points )
                imageToView( point );
        }
        invalidate();
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );
        // draw bitmap
        if ( bitmap != null && sourceRect != null && viewRect != null ) {
            canvas.drawBitmap( bitmap, sourceRect, viewRect, null );
        }

        // draw polygon
        outlinePaint.setColor( ContextCompat.getColor( getContext(), R.color.colorGreen ) );
        outlinePaint.setStyle( Paint.Style.FILL );
        outlinePaint.setStrokeWidth( strokeWidth );

        handleFillPaint.setColor( ContextCompat.getColor( getContext(), R.color.colorWhiteAlpha70 ) );
        handleFillPaint.setStyle( Paint.Style.FILL );

        handleStrokePaint.setColor( ContextCompat.getColor( getContext(), R.color.colorGreen ) );
        handleStrokePaint.setStyle( Paint.Style.STROKE );
        handleStrokePaint.setStrokeWidth( strokeWidth );

        // draw outline and corner handles
        if ( points != null ) {
            // Red marks an invalid quadrilateral; the paints are set green again at the start of
            // every frame, so red lasts only while the corners stay invalid.
            if ( !DocumentProcessor.isValidQuadrilateral( points ) ) {
                outlinePaint.setColor( Color.RED );
                handleStrokePaint.setColor( Color.RED );
            }
            for ( int i = 0; i < points.length; i++ ) {
                // The modulo joins the last corner back to the first, closing the outline.
                canvas.drawLine( ( float ) points[i].x, ( float ) points[i].y,
                        ( float ) points[( i + 1 ) % points.length].x, ( float ) points[( i + 1 ) % points.length].y,
                        outlinePaint );
            }
            // Handles are drawn after all edges so they cover the line ends.
            for ( int i = 0; i < points.length; i++ ) {
                canvas.drawCircle( ( float ) points[i].x, ( float ) points[i].y, handleRadius, handleFillPaint );
                canvas.drawCircle( ( float ) points[i].x, ( float ) points[i].y, handleRadius, handleStrokePaint );
            }
        }

        // Drawn last so the magnifier covers the image, outline and handles beneath it.
        drawMagnifier( canvas );
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        // Without corners every event is consumed and ignored.
        if ( points == null ) {
            Logger.debug("points == null");
            return true;
        }
        switch ( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                Logger.debug("ACTION_DOWN");
                touchX = event.getX();
                touchY = event.getY();
                // Selection only; nothing is redrawn until the first move.
                selectedIndex = findNearestPoint( touchX, touchY );
                Logger.debug("circleTouch "+selectedIndex);
                return true;

            case MotionEvent.ACTION_UP:
                Logger.debug("ACTION_UP");
                // The selection is cleared before orderPoints replaces the array, so no index into
                // the old order stays in use.
                selectedIndex = -1;
                points=DocumentProcessor.CornerOrderSearch.orderPoints(points);
                break;

            case MotionEvent.ACTION_MOVE:
                Logger.debug("ACTION_MOVE");
                if ( selectedIndex < 0 ) return true;

                // A finger inside the top-left 400 by 400 pixel area, four magnifier radii, sends
                // the magnifier to the other side.
                if ( event.getX() < magnifierRadius * 4 && event.getY() < magnifierRadius * 4 ) {
                    magnifierOnRight = false;
                } else {
                    magnifierOnRight = true;
                }

                // Moving by the change since the last event keeps the finger's initial offset from
                // the handle instead of snapping the corner under it.
                double dx = event.getX() - touchX;
                double dy = event.getY() - touchY;
                touchX = event.getX();
                touchY = event.getY();
                points[selectedIndex].x += dx;
                points[selectedIndex].y += dy;

                // Because the fitted image is centered, width minus offsetX is its right edge give
                // or take a pixel of rounding, so the corner stays on the displayed image. With
                // offsetY 740 in a 1920-pixel view, y is held between 740 and 1180.
                double minX=offsetX;
                double maxX=getWidth()-offsetX;
                double minY=offsetY;
                double maxY=getHeight()-offsetY;
                if(points[selectedIndex].x<minX){
                    points[selectedIndex].x=minX;
                }
                if(points[selectedIndex].x>maxX){
                    points[selectedIndex].x=maxX;
                }

                if(points[selectedIndex].y<minY){
                    points[selectedIndex].y=minY;
                }
                if(points[selectedIndex].y>maxY){
                    points[selectedIndex].y=maxY;
                }
                break;
            // Other actions, including cancel, change nothing and are not redrawn.
            default:
                return true;
        }
        invalidate();
        return true;
    }

    /**
     * Receives the cropped bitmap from cropImage on the main thread.
     */
    public interface CropCallback {
        void onCropped( Bitmap croppedBitmap );
    }

}
