package com.google.android.exoplayer.text;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.util.List;

// Stand-in for ExoPlayer 1's engine: shows the current captions at the bottom, one line each.
public final class SubtitleLayout extends TextView {

    private CaptionStyleCompat style = CaptionStyleCompat.DEFAULT;
    /**
     * Starts at 0, so once the view is sized its text has size 0 until setFractionalTextSize is
     * called; ExoPlayer's layout starts at a default fraction.
     */
    private float fractionalTextSize;

    public SubtitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public void setCues(List<Cue> cues) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (Cue cue : cues) {
            text.append(text.length() == 0 ? "" : "\n").append(cue.text);
        }
        text.setSpan(new BackgroundColorSpan(style.backgroundColor), 0, text.length(), 0);
        setText(text);
    }

    public void setStyle(CaptionStyleCompat style) {
        this.style = style;
        setTextColor(style.foregroundColor);
    }

    /** The text size as a fraction of the view's height. */
    public void setFractionalTextSize(float fractionOfHeight) {
        fractionalTextSize = fractionOfHeight;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fractionalTextSize * getHeight());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fractionalTextSize * height);
    }
}
