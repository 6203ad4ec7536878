/*
 * Shows a drawable scaled to fit and centred, then applies a user zoom and pan kept in zoomMatrix.
 * Every change to the drawable, the view size or zoomMatrix goes through updateImageMatrix, which
 * rebuilds the image matrix as the fit followed by zoomMatrix. While zoomAtivado is set,
 * dispatchTouchEvent passes each event to a ScaleGestureDetector for pinches and turns one-finger
 * moves into pans, then hands the event on. An optional listener hears each scale step after it is
 * applied.
 */
package com.evsaria.picanim.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows its bitmap whole and centred. With zoom on, a pinch zooms about its focus and a
 * one-finger drag pans. The zoom outlives a new bitmap, so the editor can hand it a new render
 * on every refresh.
 */
public class NDES_ZoomImageView extends AppCompatImageView {

    /**
     * The user's zoom and pan, in view pixels, applied after the fit of the bitmap to the view.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Only onScale is forwarded to it, after the matrix has been updated; begin and end of the
     * gesture are not.
     */
    private ScaleGestureDetector.OnScaleGestureListener scaleListener;
    /**
     * While false, touches go straight to the superclass and zoomMatrix does not change.
     */
    private boolean zoomAtivado = false;
    /**
     * Pointer position from the previous event, used as the start of each pan step.
     */
    private float lastX, lastY;

    public NDES_ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is required for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Never smaller than the whole bitmap.
                float factor = Math.max(detector.getScaleFactor(), 1f / getUserScale());
                // With a user scale of 1.25 and a detector factor of 0.5, the factor becomes
                // max(0.5, 0.8) = 0.8, so the user scale lands exactly on 1. Scaling about the
                // focus keeps the bitmap point under the fingers in place.
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                updateImageMatrix();
                if (scaleListener != null) {
                    scaleListener.onScale(detector);
                }
                return true;
            }
        });
    }

    public void setScaleListener(ScaleGestureDetector.OnScaleGestureListener scaleListener) {
        this.scaleListener = scaleListener;
    }

    public void setZoomAtivado(boolean zoomAtivado) {
        this.zoomAtivado = zoomAtivado;
    }

    public void resetZoom() {
        zoomMatrix.reset();
        updateImageMatrix();
    }

    /**
     * View pixels per bitmap pixel.
     */
    public float getZoomScale() {
        // The fit scale times the user scale: an 800-pixel-wide bitmap fitted into a 400-pixel
        // view gives 0.5, and a user zoom of 2 makes it 1.
        return scaleOf(getImageMatrix());
    }

    private float getUserScale() {
        return scaleOf(zoomMatrix);
    }

    /**
     * Only the x scale is read; this is enough here because every scale applied is uniform and no
     * rotation or skew is ever added.
     */
    private static float scaleOf(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Zoom and pan see the gesture before the editor's own touch listener, which consumes it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (zoomAtivado) {
            scaleDetector.onTouchEvent(event);
            int action = event.getActionMasked();
            // A pan only happens with one finger down and no pinch running, and it moves by the
            // distance since the previous event.
            if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                updateImageMatrix();
            }
            // After a second finger lifts, the drag goes on from the finger that stays.
            int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
            // The position is stored on every event, ACTION_DOWN included, so the first move
            // measures from the touch-down point.
            lastX = event.getX(index);
            lastY = event.getY(index);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateImageMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageMatrix();
    }

    private void updateImageMatrix() {
        Drawable drawable = getDrawable();
        // Until it is laid out (or while the super constructor runs) the view keeps its matrix.
        if (drawable == null || zoomMatrix == null || getWidth() == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        // CENTER scales uniformly by min(view/bitmap) on each axis and centres the result. For
        // example, a 600x400 bitmap in a 1080x900 view scales by min(1.8, 2.25) = 1.8, so it is
        // 720 high and sits 90 pixels down.
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // postConcat applies zoomMatrix after the fit, which is why zoom and pan are measured in
        // view pixels.
        matrix.postConcat(zoomMatrix);
        setImageMatrix(matrix);
    }
}
