package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Wraps a context with the {@code materialThemeOverlay} found in an {@link AttributeSet}, applying
 * {@link android.R.attr#theme} or {@code app:theme} on top of it if they exist.
 */
public class MaterialThemeOverlay {

  private static final int[] ANDROID_THEME_OVERLAY_ATTRS =
      new int[] {
        android.R.attr.theme,
        R.attr.theme
      };

  private static final int[] MATERIAL_THEME_OVERLAY_ATTR =
      new int[] {
        R.attr.materialThemeOverlay
      };

  private static int obtainAndroidThemeOverlayId(Context context, AttributeSet attrs) {
    // Both attributes are read without default styles, so only values set directly in attrs or in
    // the current theme count.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, ANDROID_THEME_OVERLAY_ATTRS);
    int androidTheme = typedArray.getResourceId(0, 0);
    int appTheme = typedArray.getResourceId(1, 0);
    typedArray.recycle();
    // android:theme takes precedence over app:theme. The result is 0 when neither is set.
    return androidTheme != 0 ? androidTheme : appTheme;
  }

  public static Context wrap(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    int themeRes = obtainMaterialThemeOverlayId(context, attrs, defStyleAttr, defStyleRes);
    boolean alreadyWrapped = false;
    // Wrapping is skipped only when the context already is a ContextThemeWrapper whose theme resource equals the overlay id.
    if (context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == themeRes) {
      // We're already wrapped with the same theme so no need to wrap again.
      alreadyWrapped = true;
    }

    // We need to apply the theme overlay
    if (themeRes != 0 && !alreadyWrapped) {
      Context wrapped = new ContextThemeWrapper(context, themeRes);

      // A theme set in the attributes is applied on top of the overlay
      int theme = obtainAndroidThemeOverlayId(context, attrs);
      if (theme != 0) {
        wrapped.getTheme().applyStyle(theme, true);
      }
      return wrapped;
    }

    // Reached when no overlay is set or the context is already wrapped with it.
    return context;
  }

  private static int obtainMaterialThemeOverlayId(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    TypedArray typedArray = context.obtainStyledAttributes(attrs, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
    int materialThemeOverlay = typedArray.getResourceId(0, 0);
    typedArray.recycle();
    return materialThemeOverlay;
  }
}
