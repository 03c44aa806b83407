/*
 * Full-screen viewer that steps through a list of image URLs taken from the starting intent, one
 * image at a time, in a zoomable view. currentIndex is the only navigation state. The previous and
 * next handlers move it within bounds, then loadCurrentImage fetches that URL with Picasso and
 * updateNavArrows dims the arrow at either end. With no images the activity finishes at once, and
 * with a single image the header view is hidden.
 */
package com.telvetro.clinician.activities;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.telvetro.clinician.R;
import com.telvetro.clinician.etc.TouchImageView;
import com.telvetro.core.etc.FormatUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class KnowledgeTrackMultiImageActivity extends ClinicianActivity
{
    private static final String LOG_TAG;
    private List<String> imageUrls;
    private String pageTitle;
    private Toolbar toolbar;
    private TouchImageView imageView;
    private View headerView;
    private ImageView previousButton;
    private ImageView nextButton;
    /**
     * Index into imageUrls of the shown image; the click handlers keep it between 0 and size - 1.
     */
    private int currentIndex;

    static {
        LOG_TAG = FormatUtils.buildLogTag(KnowledgeTrackMultiImageActivity.class.getSimpleName());
    }

    public KnowledgeTrackMultiImageActivity() {
        super();
        this.currentIndex = 0;
    }

    /**
     * Skips Picasso's memory-cache lookup on each load, and resets zoom so a new image does not
     * open at the previous image's zoom level.
     */
    private void loadCurrentImage() {
        final RequestCreator request = Picasso.get().load(this.imageUrls.get(this.currentIndex));
        request.memoryPolicy(MemoryPolicy.NO_CACHE);
        request.into(this.imageView);
        this.imageView.resetZoom();
    }

    /**
     * Dims an arrow to 0.24 alpha at its end of the list; the arrows stay clickable, and the
     * handlers do the bounds check. With three images, index 0 dims previous and index 2 dims
     * next. With one image both are dimmed, since 0 equals size - 1.
     */
    private void updateNavArrows() {
        if (this.currentIndex == 0) {
            this.previousButton.setAlpha(0.24f);
        } else {
            this.previousButton.setAlpha(1.0f);
        }
        if (this.currentIndex == this.imageUrls.size() - 1) {
            this.nextButton.setAlpha(0.24f);
        } else {
            this.nextButton.setAlpha(1.0f);
        }
    }

    /**
     * Does nothing on the last image.
     */
    public void nextButtonClick(final View view) {
        if (this.currentIndex < this.imageUrls.size() - 1) {
            ++this.currentIndex;
            this.loadCurrentImage();
            this.updateNavArrows();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_multi_image_view);
        this.pageTitle = this.getIntent().getStringExtra("com.medbridge.clinician.activities.KnowledgeTrackMultiImageActivity.page_title_key");
        this.imageUrls = this.getIntent().getStringArrayListExtra("com.medbridge.clinician.activities.KnowledgeTrackMultiImageActivity.image_list_key");
        // A null or empty list leaves nothing to show, so the activity finishes before any view
        // setup. The return matters because later code indexes the list.
        if (this.imageUrls == null || this.imageUrls.size() < 1) {
            Log.e(KnowledgeTrackMultiImageActivity.LOG_TAG, "missing images list, exit");
            this.finish();
            return;
        }
        this.toolbar = this.findViewById(R.id.track_item_toolbar);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.findViewById(R.id.activity_image_actionbar_shadow).setVisibility(View.VISIBLE);
        }
        if (this.imageUrls.size() == 1) {
            this.headerView = this.findViewById(R.id.activity_imageview_header);
            this.headerView.setVisibility(View.GONE);
        } else {
            ViewCompat.setElevation(this.toolbar, 0.0f);
        }
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's back arrow simply finishes the activity.
        this.toolbar.setNavigationOnClickListener(new BackClickListener());
        // A missing title extra becomes an empty title.
        String pageTitle;
        if (this.pageTitle == null) {
            pageTitle = "";
        } else {
            pageTitle = this.pageTitle;
        }
        // The activity title: the action bar replaces a toolbar title set after it with this.
        this.setTitle(pageTitle);
        this.imageView = this.findViewById(R.id.activity_image_holder);
        this.previousButton = this.findViewById(R.id.imageview_previous_button);
        this.nextButton = this.findViewById(R.id.imageview_next_button);
        this.updateNavArrows();
        this.loadCurrentImage();
    }

    /**
     * Does nothing on the first image.
     */
    public void previousButtonClick(final View view) {
        if (this.currentIndex > 0) {
            --this.currentIndex;
            this.loadCurrentImage();
            this.updateNavArrows();
        }
    }

    private class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            KnowledgeTrackMultiImageActivity.this.finish();
        }
    }
}
