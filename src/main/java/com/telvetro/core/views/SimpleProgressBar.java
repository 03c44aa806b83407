/*
 * Draws a plain horizontal bar that fills from the left edge in proportion to progress over
 * maxProgress, in one color. The values come from XML attributes or default to 0 of 100 in the
 * primary color, and each setter requests a redraw through postInvalidate.
 */
package com.telvetro.core.views;

import com.telvetro.clinician.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;


/**
 * Simple progress bar, re-usable and light weight.
 *
 */

public class SimpleProgressBar extends View {

    private int maxProgress;
    private int progress;
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SimpleProgressBar(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public SimpleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public SimpleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(21)
    public SimpleProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Nothing is drawn at zero or negative progress; otherwise the filled width is the view
        // width times progress over max, cut to whole pixels, so 300 px at 40 of 100 gives 120.
        if (getProgress() > 0) {
            canvas.drawRect(0.0f, 0.0f, (int)((float)this.getWidth() * ((float)progress / (float)maxProgress)), this.getHeight(), progressPaint);
        }
    }

    public void setMaxProgress(int maxPercentage) {
        // postInvalidate lets these setters be called from any thread.
        maxProgress = maxPercentage;
        postInvalidate();
    }

    public void setProgress(int currentPercent) {
        progress = currentPercent;
        postInvalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        postInvalidate();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Only the attribute set is read, with no default style; without one the defaults match
        // the attribute fallbacks.
        if (attrs != null) {
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SimpleProgressBar, 0, 0);
            try {
                int progressColor = styledAttrs.getColor(R.styleable.SimpleProgressBar_simpleProgressColor, getResources().getColor(R.color.colorPrimary));
                progressPaint.setColor(progressColor);
                progress = styledAttrs.getInteger(R.styleable.SimpleProgressBar_simpleProgress, 0);
                maxProgress = styledAttrs.getInteger(R.styleable.SimpleProgressBar_simpleMaxProgress, 100);
            } finally {
                styledAttrs.recycle();
            }
        } else {
            progressPaint.setColor(getResources().getColor(R.color.colorPrimary));
            progress = 0;
            maxProgress = 100;
        }
    }
}
