/*
 * Pinch gestures fed through a ScaleGestureDetector scale the whole view, not its drawable, by one
 * zoom factor kept between 1 and MAX_ZOOM. Every touch goes to the detector, and all zoom changes
 * pass through setZoom.
 */
package com.telvetro.clinician.etc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view the user can zoom by pinching, between its own size and four times that;
 * resetZoom() returns it to its own size.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 4f;

    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scale factors compound: at zoom 2 a factor of 1.5 gives 3, and a further 1.5
                // would give 4.5, which setZoom clamps to 4.
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    public void resetZoom() {
        setZoom(1f);
    }

    private void setZoom(float value) {
        zoom = Math.max(1f, Math.min(MAX_ZOOM, value));
        setScaleX(zoom);
        setScaleY(zoom);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true claims the touch from ACTION_DOWN on, so the later move events the
        // detector needs keep arriving.
        return true;
    }
}
