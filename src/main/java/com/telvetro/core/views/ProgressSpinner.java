/*
 * Draws a ProgressBar as rings: a background circle, a determinate arc clockwise from the top in
 * proportion to progress over max and, while spinning, three 120-degree arcs that fade in from
 * transparent along sweep gradients. initAttributes sets up the paints, gradients and spin
 * Runnable. startSpin posts that Runnable, which rotates the gradients by 5 degrees and reposts
 * itself every 16 ms until stopSpin removes it. onDraw draws the spin arcs only while a spin step
 * is pending. Gradients and bounds depend on the view size and are rebuilt in onSizeChanged.
 */
package com.telvetro.core.views;

import com.telvetro.clinician.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ProgressBar;


/**
 * Custom circular progress spinner view
 */

public class ProgressSpinner extends ProgressBar {

    private SweepGradient primaryGradient;
    private SweepGradient secondaryGradient;
    private SweepGradient tertiaryGradient;
    private Matrix primaryMatrix;
    private Matrix secondaryMatrix;
    private Matrix tertiaryMatrix;
    /**
     * Start angle in degrees of the first spin arc, 0 to 355 in steps of 5; the other two follow
     * 120 and 240 degrees later.
     */
    private int spinAngle = 0;
    private Handler animHandler;
    private Runnable spinRunnable;
    /**
     * End color of the spin gradients; only its RGB part is used, with the alpha cleared.
     */
    private int spinEndColor;
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint startArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint midArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint endArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF bounds = new RectF();

    public ProgressSpinner(Context context) {
        super(context);
        spinEndColor = 0;
        initAttributes(null, 0, 0);
    }

    public ProgressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        spinEndColor = 0;
        initAttributes(attrs, 0, 0);
    }

    public ProgressSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spinEndColor = 0;
        initAttributes(attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public ProgressSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        spinEndColor = 0;
        initAttributes(attrs, defStyleAttr, defStyleRes);
    }

    public void startSpin() {
        // A posted Runnable is queued as a message with code 0, so this check keeps a second loop
        // from starting while a step is pending.
        if (!animHandler.hasMessages(0)) { animHandler.postDelayed(spinRunnable, 16L); }
    }

    public void stopSpin() {
        animHandler.removeCallbacks(spinRunnable);
    }

    private void updateGradients() {
        float scale = getResources().getDisplayMetrics().density;
        // Each gradient stays transparent up to 0.05 of a turn and blends to the arc's paint color
        // by 0.333, the length of one arc.
        primaryGradient = new SweepGradient(getWidth() / 2, getHeight() / 2,
                new int[]{spinEndColor & 0x00FFFFFF, startArcPaint.getColor()}, new float[]{0.05f, 0.333f});
        secondaryGradient = new SweepGradient(getWidth() / 2, getHeight() / 2,
                new int[]{spinEndColor & 0x00FFFFFF, midArcPaint.getColor()}, new float[]{0.05f, 0.333f});
        tertiaryGradient = new SweepGradient(getWidth() / 2, getHeight() / 2,
                new int[]{spinEndColor & 0x00FFFFFF, endArcPaint.getColor()}, new float[]{0.05f, 0.333f});
        primaryMatrix = new Matrix();
        secondaryMatrix = new Matrix();
        tertiaryMatrix = new Matrix();
        // The arcs are drawn from spinAngle, so a rebuild mid-spin starts the gradients there too.
        primaryMatrix.postRotate(spinAngle, getWidth() / 2, getHeight() / 2);
        // The offsets of 120 and 240 match where onDraw starts the second and third arcs.
        secondaryMatrix.postRotate(120 + spinAngle, getWidth() / 2, getHeight() / 2);
        tertiaryMatrix.postRotate(240 + spinAngle, getWidth() / 2, getHeight() / 2);
        primaryGradient.setLocalMatrix(primaryMatrix);
        secondaryGradient.setLocalMatrix(secondaryMatrix);
        tertiaryGradient.setLocalMatrix(tertiaryMatrix);
        // In the layout editor the shaders are left off, so the arcs draw in their flat paint
        // color.
        if (!isInEditMode()) {
            startArcPaint.setShader(primaryGradient);
            midArcPaint.setShader(secondaryGradient);
            endArcPaint.setShader(tertiaryGradient);
        }
        // Insets the ring 4 dp on every side; at a density of 2, a 100 by 100 pixel view gets
        // bounds from 8 to 92.
        bounds.set(4.0f * scale, 4.0f * scale, this.getWidth() - 4.0f * scale, this.getHeight() - 4.0f * scale);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.drawOval(bounds, backgroundPaint);
        if (getProgress() > 0) {
            // Starts at -90 degrees, the top; progress 25 of max 100 sweeps 90 degrees, a quarter
            // turn clockwise.
            canvas.drawArc(bounds, -90.0f, getProgress() * 360.0f / (float) getMax(), false, progressPaint);
        }
        // True only while a spin step is queued, that is between startSpin and stopSpin.
        if (animHandler.hasMessages(0)) {
            canvas.drawArc(bounds, spinAngle, 120.0f, false, startArcPaint);
            canvas.drawArc(bounds, spinAngle + 120, 120.0f, false, midArcPaint);
            canvas.drawArc(bounds, spinAngle + 240, 120.0f, false, endArcPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Gradients built during construction are centred for a 0 by 0 size; this rebuilds them
        // around the real centre, keeping the current spinAngle.
        updateGradients();
    }

    /**
     * Resource colors are the defaults and XML attributes override them; the TypedArray is
     * recycled in finally even if a lookup throws.
     */
    private void initAttributes(AttributeSet attrs, int defStyle, int resId) {
        float scale = getResources().getDisplayMetrics().density;
        int backgroundColor = getResources().getColor(R.color.colorTransparent);
        int progressColor = getResources().getColor(R.color.colorSplashGradientStart);
        int spinStartColor = getResources().getColor(R.color.colorSplashGradientStart);
        int defaultSpinEndColor = getResources().getColor(R.color.colorSplashGradientEnd);
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.ProgressSpinner, defStyle, resId);
        try {
            backgroundColor = styledAttrs.getColor(R.styleable.ProgressSpinner_circleBackgroundColor, backgroundColor);
            progressColor = styledAttrs.getColor(R.styleable.ProgressSpinner_circleProgressColor, progressColor);
            spinStartColor = styledAttrs.getColor(R.styleable.ProgressSpinner_circleSpinStartColor, spinStartColor);
            spinEndColor = styledAttrs.getColor(R.styleable.ProgressSpinner_circleSpinEndColor, defaultSpinEndColor);
        } finally { styledAttrs.recycle(); }
        startArcPaint.setColor(spinStartColor);
        startArcPaint.setStyle(Paint.Style.STROKE);
        startArcPaint.setStrokeWidth(3.0f * scale);
        midArcPaint.setColor(spinStartColor);
        midArcPaint.setStyle(Paint.Style.STROKE);
        midArcPaint.setStrokeWidth(3.0f * scale);
        endArcPaint.setColor(spinStartColor);
        endArcPaint.setStyle(Paint.Style.STROKE);
        endArcPaint.setStrokeWidth(3.0f * scale);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(6.0f * scale);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(6.0f * scale);
        // Creates the matrices that rotateGradients later rotates, so it must run before the spin
        // loop can start.
        updateGradients();
        createSpinRunnable();
    }

    private void rotateGradients() {
        // Each step adds 5 degrees; with the 16 ms delay a full turn takes 72 steps, about 1.15 s
        // before scheduling delays.
        spinAngle = (spinAngle + 5) % 360;
        primaryMatrix.postRotate(5, getWidth() / 2, getHeight() / 2);
        secondaryMatrix.postRotate(5, getWidth() / 2, getHeight() / 2);
        tertiaryMatrix.postRotate(5, getWidth() / 2, getHeight() / 2);
        primaryGradient.setLocalMatrix(primaryMatrix);
        secondaryGradient.setLocalMatrix(secondaryMatrix);
        tertiaryGradient.setLocalMatrix(tertiaryMatrix);
        postInvalidate();
    }

    private void createSpinRunnable() {
        // Handler on the constructing thread's Looper; the Runnable reposts itself after each
        // step, so only stopSpin ends the loop.
        animHandler = new Handler();
        spinRunnable = () -> {
            rotateGradients();
            animHandler.postDelayed(spinRunnable, 16L);
        };
    }
}
