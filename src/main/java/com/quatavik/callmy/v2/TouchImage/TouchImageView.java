/*
 * Shows a bitmap fitted to the view. A pinch or a double tap zooms it, up to setMaxZoom, and a
 * drag moves it while zoomed. Everything is placed by one image Matrix: the fit scale times the
 * zoom, shifted back after every change so no gap shows beside an image larger than the view.
 */
package com.quatavik.callmy.v2.TouchImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {

    // Zoom a double tap goes to from the fitted image, capped at mMaxZoom.
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private float mMaxZoom = 3f;
    // 1 is the fitted image.
    private float mZoom = 1f;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zoomed in at all goes back to the fit, otherwise zoom in on the tapped point.
                float target = mZoom > 1f ? 1f : Math.min(DOUBLE_TAP_ZOOM, mMaxZoom);
                zoomBy(target / mZoom, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At the fit the clamp cancels the move, so this only pans a zoomed image.
                mMatrix.postTranslate(-distanceX, -distanceY);
                clampAndApply();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    public float getCurrentZoom() {
        return mZoom;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Centres the whole image in the view and resets the zoom. Does nothing until both the image
     * and the view have a size, so it runs again from onSizeChanged.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0 || getHeight() == 0)
            return;

        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        float fitScale = Math.min(getWidth() / imageWidth, getHeight() / imageHeight);

        mZoom = 1f;
        mMatrix.setScale(fitScale, fitScale);
        mMatrix.postTranslate((getWidth() - imageWidth * fitScale) / 2, (getHeight() - imageHeight * fitScale) / 2);
        setImageMatrix(mMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (getDrawable() == null)
            return;

        // Never smaller than the fit nor larger than mMaxZoom.
        float zoom = Math.max(1f, Math.min(mZoom * factor, mMaxZoom));
        factor = zoom / mZoom;
        mZoom = zoom;

        mMatrix.postScale(factor, factor, focusX, focusY);
        clampAndApply();
    }

    /**
     * Shifts the image so that on each axis it either covers the view edge to edge or, when
     * smaller than the view, sits in the middle.
     */
    private void clampAndApply() {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return;

        mMatrix.getValues(mValues);
        float scale = mValues[Matrix.MSCALE_X];
        float dx = shiftIntoView(mValues[Matrix.MTRANS_X], getWidth(), drawable.getIntrinsicWidth() * scale);
        float dy = shiftIntoView(mValues[Matrix.MTRANS_Y], getHeight(), drawable.getIntrinsicHeight() * scale);

        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    // The shift that brings one axis of the image, at offset position, back within the view.
    private static float shiftIntoView(float position, float viewSize, float imageSize) {
        if (imageSize <= viewSize)
            return (viewSize - imageSize) / 2 - position;
        if (position > 0)
            return -position;
        if (position + imageSize < viewSize)
            return viewSize - imageSize - position;
        return 0;
    }
}
