package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import c.a.o.d_2;

import d.a.a.a.b_2;

/**
 * Wraps a context with the {@code materialThemeOverlay} found in an {@link AttributeSet}, applying
 * {@link android.R.attr#theme} or {@code app:theme} on top of it if they exist.
 */
public class a {

  private static final int[] a =
      new int[] {
        android.R.attr.theme,
        b_2.theme
      };

  private static final int[] b =
      new int[] {
        b_2.materialThemeOverlay
      };

  private static int a(Context context, AttributeSet attrs) {
    // Both attributes are read without default styles, so only values set directly in attrs or in
    // the current theme count.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, a);
    int androidTheme = typedArray.getResourceId(0, 0);
    int appTheme = typedArray.getResourceId(1, 0);
    typedArray.recycle();
    // android:theme takes precedence over app:theme. The result is 0 when neither is set.
    return androidTheme != 0 ? androidTheme : appTheme;
  }

  public static Context b(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    int themeRes = a(context, attrs, defStyleAttr, defStyleRes);
    boolean alreadyWrapped = false;
    // Wrapping is skipped only when the context already is a d_2 whose a() equals the overlay id.
    if (context instanceof d_2 && ((d_2) context).a() == themeRes) {
      // We're already wrapped with the same theme so no need to wrap again.
      alreadyWrapped = true;
    }

    // We need to apply the theme overlay
    if (themeRes != 0 && !alreadyWrapped) {
      Context wrapped = new d_2(context, themeRes);

      // A theme set in the attributes is applied on top of the overlay
      int theme = a(context, attrs);
      if (theme != 0) {
        wrapped.getTheme().applyStyle(theme, true);
      }
      return wrapped;
    }

    // Reached when no overlay is set or the context is already wrapped with it.
    return context;
  }

  private static int a(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    TypedArray typedArray = context.obtainStyledAttributes(attrs, b, defStyleAttr, defStyleRes);
    int materialThemeOverlay = typedArray.getResourceId(0, 0);
    typedArray.recycle();
    return materialThemeOverlay;
  }
}
