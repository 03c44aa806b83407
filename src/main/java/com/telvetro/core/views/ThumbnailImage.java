/*
 * An image view that is also a Picasso target: a loaded bitmap becomes the view's background, so
 * any image set on the view draws on top of it. When a load starts or fails, the current
 * background stays as it is.
 */
package com.telvetro.core.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Custom view for thumbnail images
 *
 */

public class ThumbnailImage extends ImageView implements Target {

    public ThumbnailImage(Context context) {
        super(context);
    }

    public ThumbnailImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbnailImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Wrapping with the view's resources lets the drawable scale the bitmap for the display
        // density.
        setBackground(new BitmapDrawable(getResources(), bitmap));
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) { }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {    }
}
