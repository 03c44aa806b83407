/*
 * Lets a RelativeLayout be offset by a fraction of its own width or height instead of by pixels.
 * Each setter stores its fraction and, once the view has a size, sets translationX to width times
 * xFraction or translationY to height times yFraction. While the height is still 0, the setters
 * only register a single pre-draw listener, which reapplies both stored fractions once layout has
 * given the view its size. The xFraction and yFraction getter and setter pairs follow the naming a
 * property animator resolves by property name.
 */
package com.telvetro.core.etc;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class AnimatableRelativeLayout extends RelativeLayout {

    /**
     * These are fractions of the view's own size: 0 leaves it in place, and 1 or -1 moves it one
     * full width or height.
     */
    private float xFraction = 0;
    private float yFraction = 0;
    // defers applying the fraction until the view has been laid out
    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    public AnimatableRelativeLayout(Context context) {
        super(context);
    }

    public AnimatableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The four-argument RelativeLayout constructor was added in API 21, so this overload is only
     * usable there and later.
     */
    @TargetApi(21)
    public AnimatableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public float getXFraction() {
        return this.xFraction;
    }

    public void setXFraction(float xFraction) {
        this.xFraction = xFraction;

        if (getHeight() == 0) {
            // Whichever setter runs first before layout creates the listener, and the other setter
            // then reuses it instead of adding a second.
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removing the listener first makes it fire once; the re-calls then see
                        // the real size. The listener is shared, so it applies both fractions.
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        setXFraction(AnimatableRelativeLayout.this.xFraction);
                        setYFraction(AnimatableRelativeLayout.this.yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }

        } else {
            // Example: width 320 and xFraction 0.25 give translationX 80 pixels to the right.
            float translationX = getWidth() * xFraction;
            setTranslationX(translationX);
        }
    }

    public float getYFraction() {
        return this.yFraction;
    }

    public void setYFraction(float yFraction) {
        this.yFraction = yFraction;

        if (getHeight() == 0) {
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        setXFraction(AnimatableRelativeLayout.this.xFraction);
                        setYFraction(AnimatableRelativeLayout.this.yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }

        } else {
            // Example: height 200 and yFraction -1 give translationY -200, placing the view one
            // full height above its laid-out spot.
            float translationY = getHeight() * yFraction;
            setTranslationY(translationY);
        }
    }
}
