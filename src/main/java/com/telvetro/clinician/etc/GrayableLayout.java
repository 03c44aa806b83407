package com.telvetro.clinician.etc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds a question's answers. Grayed out (a submitted answer in a quiz that shows no feedback), it
 * dims them and keeps touches from reaching them.
 */
public class GrayableLayout extends FrameLayout {
    private boolean grayedOut = false;

    public GrayableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGrayedOut(boolean grayedOut) {
        this.grayedOut = grayedOut;
        setAlpha(grayedOut ? 0.5f : 1f);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return grayedOut || super.onInterceptTouchEvent(event);
    }
}
