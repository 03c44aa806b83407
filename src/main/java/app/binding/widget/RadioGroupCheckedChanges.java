package app.binding.widget;

import android.widget.RadioGroup;
import app.binding.core.ValueSource;

/**
 * Exposes the checked item id of a {@link RadioGroup}.
 */
public final class RadioGroupCheckedChanges {

    /** Returns the checked item id of {@code view}. */
    public static final ValueSource<Integer> checkedChanges(RadioGroup view) {
        // Returns exactly what RadioGroupCheckedEvents.checkedEvents gives for the same view, so
        // the two entry points behave the same.
        return RadioGroupCheckedEvents.checkedEvents(view);
    }
}
