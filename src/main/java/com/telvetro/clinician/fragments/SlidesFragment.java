/*
 * Shows one slide image at a time with a "Slide X of Y" counter and previous/next buttons. The
 * host sets the total with setSlideCount before calling showSlide, because both the counter and
 * the next button compare against slideCount. showSlide loads the image with Picasso into a
 * zoomable view, resets the zoom, and then updates the counter and buttons from the slide's index.
 */
package com.telvetro.clinician.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvetro.clinician.R;
import com.telvetro.clinician.etc.TouchImageView;
import com.telvetro.clinician.model.Slide;
import com.telvetro.core.fragments.MedBridgeFragment;
import com.squareup.picasso.Picasso;

public class SlidesFragment extends MedBridgeFragment
{
    private View rootView;
    private TouchImageView slideImage;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private TextView slideCountText;

    /**
     * Reused for every counter update and cleared first each time.
     */
    private StringBuilder countBuilder;
    /**
     * Stays 0 until setSlideCount is called; while it is 0 the counter is blank.
     */
    private int slideCount;

    //region onCreate
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater
                .inflate(R.layout.fragment_course_slides, container, false);

        // Slide image view
        slideImage = rootView
                .findViewById(R.id.slide_holder);

        // Count TextView
        slideCountText = rootView
                .findViewById(R.id.slide_count);

        previousButton = rootView.findViewById(R.id.slide_previous);

        nextButton = rootView.findViewById(R.id.slide_next);

        countBuilder = new StringBuilder();

        return rootView;
    }
    //endregion

    //region updates
    public void setSlideCount(int count)
    {
        slideCount = count;
    }

    public void showSlide(Context context, Slide slide)
    {
        // A null slide, a missing or empty image path, or a detached fragment leaves the current
        // slide and controls unchanged.
        if (slide != null && slide.getImagePath() != null
                && !slide.getImagePath().isEmpty() && isAdded()) {
            Picasso.get().load(slide.getImagePath())
                    .into(slideImage);

            // Resetting the zoom keeps a new slide from inheriting the previous slide's zoom and
            // pan.
            slideImage.resetZoom();
            updateCounter(slide.getIndex());
            updateNavButtons(slide.getIndex());
        }
    }

    private void updateCounter(int current)
    {
        // format Slide # of # strings
        countBuilder.setLength(0);
        // For index 3 of 10, the text is slide_count_slide, then "3", then slide_count_of, then
        // "10". A count of zero or less leaves the text empty.
        if (slideCount > 0) {
            countBuilder.append(getString(R.string.slide_count_slide));
            countBuilder.append(current);
            countBuilder.append(getString(R.string.slide_count_of));
            countBuilder.append(slideCount);
        }
        slideCountText.setText(countBuilder.toString());
    }

    private void updateNavButtons(int current)
    {
        // Index 1 is treated as the first slide. With slideCount 1 and index 1, both buttons are
        // hidden. With slideCount 0, the next button stays visible for any index.
        if (current == 1) {
            previousButton.setEnabled(false);
            previousButton.setVisibility(View.GONE);
        } else {
            previousButton.setEnabled(true);
            previousButton.setVisibility(View.VISIBLE);
        }
        if (current == slideCount) {
            nextButton.setEnabled(false);
            nextButton.setVisibility(View.GONE);
        } else {
            nextButton.setEnabled(true);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    //endregion
}
