package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for Chris Banes' PhotoView: an ImageView that shows its drawable fit-centre and
 * applies a supplementary zoom/pan matrix on top. No touch gestures.
 */
public class PhotoView extends ImageView {

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private float maxScale = 3.0f;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        updateMatrix();
    }

    /** Largest scale the supplementary matrix may have. */
    public void setMaximumScale(float maximumScale) {
        maxScale = maximumScale;
    }

    /** Copies the supplementary (zoom/pan) matrix into out. */
    public void getSuppMatrix(Matrix out) {
        out.set(suppMatrix);
    }

    /** Sets the supplementary matrix, capped at the maximum scale, and shows the image with it. */
    public void setSuppMatrix(Matrix matrix) {
        suppMatrix.set(matrix);
        float[] v = new float[9];
        suppMatrix.getValues(v);
        float scale = (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
        if (scale > maxScale) {
            float factor = maxScale / scale;
            suppMatrix.postScale(factor, factor, contentWidth() / 2f, contentHeight() / 2f);
        }
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private int contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /** Image matrix = base (fit-centre) then supplementary. */
    private void updateMatrix() {
        // ImageView's constructor may set a drawable before the fields exist.
        if (drawMatrix == null) {
            return;
        }
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = contentWidth();
        int viewHeight = contentHeight();
        if (drawable != null && viewWidth > 0 && viewHeight > 0) {
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            if (drawableWidth > 0 && drawableHeight > 0) {
                baseMatrix.setRectToRect(new RectF(0, 0, drawableWidth, drawableHeight),
                        new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
            }
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }
}
