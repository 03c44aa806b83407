package app.binding.widget;

import android.widget.CompoundButton;
import app.binding.core.ValueSource;

/**
 * Exposes the checked state of a {@link CompoundButton}.
 */
public final class CompoundButtonCheckedChanges {

    /** Returns the checked state of {@code view}. */
    public static final ValueSource<Boolean> checkedChanges(CompoundButton view) {
        // Returns exactly what CompoundButtonCheckedEvents.checkedEvents gives for the same view,
        // so the two entry points behave the same.
        return CompoundButtonCheckedEvents.checkedEvents(view);
    }
}
