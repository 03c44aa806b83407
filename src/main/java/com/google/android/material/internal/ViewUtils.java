package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.R;

/** Utility class for views. */
public class ViewUtils {

  /* Allow caller to specify a preferred tint mode or use the default one */
  public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
    // Only the listed codes map to a mode; any other value, including negatives, yields
    // defaultMode unchanged.
    switch (value) {
      case 3:
        return PorterDuff.Mode.SRC_OVER;
      case 5:
        return PorterDuff.Mode.SRC_IN;
      case 9:
        return PorterDuff.Mode.SRC_ATOP;
      case 14:
        return PorterDuff.Mode.MULTIPLY;
      case 15:
        return PorterDuff.Mode.SCREEN;
      case 16:
        return PorterDuff.Mode.ADD;
      default:
        return defaultMode;
    }
  }

  /**
   * Returns the {@link ViewOverlayImpl} of the content root of the given view, or null if there is none.
   *
   * @param view the view that is "floating"
   */
  public static ViewOverlayImpl getContentViewOverlay(View view) {
    // Null when the view is null or when no content root can be found for it.
    return getOverlay(getContentView(view));
  }

  /**
   * Create an {@link ViewOverlayImpl} that will draw on top of the given view
   *
   * @param view the view which the overlay will draw on top of
   * @return the {@link ViewOverlayImpl}, or null if the given view is {@code null}.
   */
  public static ViewOverlayImpl getOverlay(View view) {
    if (view == null) {
      return null;
    }
    // The implementation returned depends on whether the API level is at least 18; callers see
    // only the ViewOverlayImpl type either way.
    if (Build.VERSION.SDK_INT >= 18) {
      return new ViewOverlayApi18(view);
    } else {
      return ViewOverlayApi14.createFrom(view);
    }
  }

  /** Sums the elevation of all parents of the given view. */
  public static float getParentAbsoluteElevation(View view) {
    // The view's own elevation is not counted, only its ancestors'. For example, parents at 2 and
    // 4 give 6.
    float elevation = 0;
    ViewParent parent = view.getParent();
    // The walk stops at the first parent that is not a View, such as the window's root parent.
    while (parent instanceof View) {
      elevation += ViewCompat.getElevation((View) parent);
      parent = parent.getParent();
    }

    return elevation;
  }

  /**
   * Whether the view's layout direction is right-to-left.
   *
   * @param view a view to check for the layout direction.
   * @return whether the view's layout is right-to-left.
   */
  public static boolean isLayoutRtl(View view) {
    return ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL;
  }

  /**
   * Requests that insets are applied right away if the view is attached to a window, or else once
   * it gets attached.
   */
  public static void requestApplyInsetsWhenAttached(View view) {
    // If the view is already attached, insets are requested at once; otherwise the request waits
    // for attachment.
    if (ViewCompat.isAttachedToWindow(view)) {
      ViewCompat.requestApplyInsets(view);
    } else {
      view.addOnAttachStateChangeListener(
          new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
              // The listener removes itself before requesting, so it runs on the first attach only
              // and does not repeat on later re-attaches.
              v.removeOnAttachStateChangeListener(this);
              ViewCompat.requestApplyInsets(v);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {}
          });
    }
  }

  public static float dpToPx(Context context, int dp) {
    // Scales by the display density. For example, 8 dp on a 2.0 density screen gives 16.0 px. The
    // result is a float and is not rounded.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, (float) dp, context.getResources().getDisplayMetrics());
  }

  /**
   * A container for relative padding values.
   *
   * <p>See {@link View#setPaddingRelative(int, int, int, int)} and {@link
   * View#getPaddingStart()}/{@link View#getPaddingEnd()} for details about the relative padding
   * API.
   */
  public static class RelativePadding {
    public int start;
    public int top;
    public int end;
    public int bottom;

    public RelativePadding(int start, int top, int end, int bottom) {
      this.start = start;
      this.top = top;
      this.end = end;
      this.bottom = bottom;
    }

    /**
     * A copy lets each inset dispatch mutate its own padding without changing the stored initial
     * values.
     */
    public RelativePadding(RelativePadding other) {
      this.start = other.start;
      this.top = other.top;
      this.end = other.end;
      this.bottom = other.bottom;
    }

    /** Applies these padding values to the given {@code view} as relative padding. */
    public void applyToView(View view) {
      ViewCompat.setPaddingRelative(view, start, top, end, bottom);
    }
  }

  /**
   * A listener to take over complete control of a {@code View's} insets whenever they are
   * dispatched.
   *
   * <p>This is similar to {@link androidx.core.view.OnApplyWindowInsetsListener} but also offers the view padding as a form of persisted
   * "initial padding" that does not accumulate with each inset dispatch.
   */
  public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(
        final View view,
        final WindowInsetsCompat insets,
        final RelativePadding initialPadding);
  }

  /**
   * Applies system window inset padding to a view, as enabled by the {@code Insets} attributes.
   *
   * @param view A non-null view to apply inset padding.
   * @param attrs The attribute set for the view, which can be null.
   * @param defStyleAttr An attribute in the current theme that contains a reference to a style
   *     resource that supplies default values for the view. Can be 0 to not look for defaults.
   * @param defStyleRes A resource identifier of a style resource that supplies default values for
   *     the view, used only if defStyleAttr is 0 or can not be found in the theme. Can be 0 to not
   *     look for defaults.
   * @param onApplyInsetsListener An additional listener for inset dispatching, or null.
   */
  public static void doOnApplyWindowInsets(
      View view,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes,
      OnApplyWindowInsetsListener onApplyInsetsListener) {
    // The flags are read and the array recycled before the listener is installed, so the listener
    // captures only final booleans.
    TypedArray a =
        view.getContext().obtainStyledAttributes(attrs, R.styleable.Insets, defStyleAttr, defStyleRes);
    final boolean shouldApplyBottomPadding =
        a.getBoolean(R.styleable.Insets_paddingBottomSystemWindowInsets, false);
    final boolean shouldApplyLeftPadding = a.getBoolean(R.styleable.Insets_paddingLeftSystemWindowInsets, false);
    final boolean shouldApplyRightPadding = a.getBoolean(R.styleable.Insets_paddingRightSystemWindowInsets, false);
    a.recycle();

    doOnApplyWindowInsets(
        view,
        new OnApplyWindowInsetsListener() {
          @Override
          public WindowInsetsCompat onApplyWindowInsets(
              View view,
              WindowInsetsCompat insets,
              RelativePadding padding) {
            // The padding here is a fresh copy of the initial padding, so these additions do not
            // build up across repeated dispatches. Top padding is never changed.
            if (shouldApplyBottomPadding) {
              padding.bottom += insets.getSystemWindowInsetBottom();
            }

            // The direction is checked on every dispatch, so a direction change moves the left and
            // right insets to the correct relative side.
            boolean isRtl = isLayoutRtl(view);
            if (shouldApplyLeftPadding) {
              // In RTL the left edge is the end side, so the left inset goes into end padding.
              if (isRtl) {
                padding.end += insets.getSystemWindowInsetLeft();
              } else {
                padding.start += insets.getSystemWindowInsetLeft();
              }
            }
            if (shouldApplyRightPadding) {
              // In RTL the right edge is the start side, so the right inset goes into start
              // padding.
              if (isRtl) {
                padding.start += insets.getSystemWindowInsetRight();
              } else {
                padding.end += insets.getSystemWindowInsetRight();
              }
            }
            // Padding is applied before the extra listener runs, so that listener sees the
            // adjusted values and can change them further.
            padding.applyToView(view);

            if (onApplyInsetsListener != null) {
              return onApplyInsetsListener.onApplyWindowInsets(view, insets, padding);
            }
            // With no extra listener, the insets are passed on unconsumed.
            return insets;
          }
        });
  }

  /**
   * Sets an insets listener on the given {@code view} that takes over the complete inset and
   * padding policy.
   *
   * <p>Each dispatch hands the listener a fresh copy of the view's padding at the time of this
   * call, so inset padding does not accumulate. Insets are requested once the view is attached.
   */
  public static void doOnApplyWindowInsets(View view, OnApplyWindowInsetsListener insetListener) {
    // The first and third values fill the start and end slots. They are captured once here and
    // never refreshed, so later padding changes made outside the listener are overwritten on the
    // next dispatch.
    RelativePadding initialPadding = new RelativePadding(ViewCompat.getPaddingStart(view), view.getPaddingTop(), ViewCompat.getPaddingEnd(view), view.getPaddingBottom());

    ViewCompat.setOnApplyWindowInsetsListener(
        view,
        new androidx.core.view.OnApplyWindowInsetsListener() {
          @Override
          public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
            // A new copy is made on every dispatch, so the listener may mutate it freely.
            return insetListener.onApplyWindowInsets(view, insets, new RelativePadding(initialPadding));
          }
        });

    // The insets request is made after the listener is set, so the first dispatch reaches it.
    requestApplyInsetsWhenAttached(view);
  }

  /** Looks for the view that can be used as content root for a floating view. */
  public static ViewGroup getContentView(View view) {
    if (view == null) {
      return null;
    }

    View rootView = view.getRootView();
    // The android.R.id.content view is preferred whenever the root contains one.
    ViewGroup contentView = rootView.findViewById(android.R.id.content);
    if (contentView != null) {
      return contentView;
    }

    // If we don't have a content view, use the top-most one
    if (rootView != view && rootView instanceof ViewGroup) {
      return (ViewGroup) rootView;
    }

    return null;
  }
}
