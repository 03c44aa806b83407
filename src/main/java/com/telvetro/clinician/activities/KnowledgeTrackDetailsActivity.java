/*
 * Shows one knowledge track as a scrolling list: a header row with the track's name, due date,
 * description, progress and minimum score, followed by one row per section, each holding a nested
 * list of that section's items. The track id and an overdue flag are read from the launching
 * intent in onCreate. Every onResume shows the loading overlay and requests the track again. The
 * network callback stores the response body in the shared track field, refreshes the outer adapter
 * and fades the overlay out. Both adapters read that field, so the list stays empty until a
 * response arrives, and tapping an item either opens it in KnowledgeTrackItemActivity or shows a
 * dialog explaining why it cannot be opened.
 */
package com.telvetro.clinician.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.model.KnowledgeTrack;
import com.telvetro.clinician.model.KnowledgeTrackItem;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.etc.NetworkErrorDialog;
import com.telvetro.core.network.ErrorLoggingCallback;
import com.telvetro.core.views.ProgressSpinner;
import com.telvetro.core.views.SimpleProgressBar;
import com.squareup.picasso.Picasso;

import retrofit2.Response;

/**
 * Screen that loads a track by id on every resume and renders it through two nested RecyclerView
 * adapters; an unauthenticated response sends the user to the login flow.
 */
public class KnowledgeTrackDetailsActivity extends ClinicianActivity {

    private TrackSectionsAdapter sectionsAdapter;
    private RecyclerView sectionList;
    private LinearLayoutManager sectionLayoutManager;
    /**
     * Self reference, assigned at the end of onCreate, used as the Context by the inner adapters,
     * the item-opening code and navigateToLogin.
     */
    private KnowledgeTrackDetailsActivity activity;

    private View loadingOverlay;
    private ProgressSpinner loadingProgress;
    private Toolbar toolbar;

    /**
     * Holds -1 when the intent carries no id; that value is treated as a load failure in onCreate.
     */
    private long trackId;
    /**
     * Supplied by the caller, not computed here; it only chooses the red or yellow styling of the
     * due date in the header row.
     */
    private boolean overdue;

    /**
     * Null until the first successful response, which is why TrackSectionsAdapter reports zero
     * rows before then; replaced on each successful reload.
     */
    private KnowledgeTrack track;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge_track_details);

        /*
         * set up action bar
         *
         */
        toolbar = findViewById(R.id.track_details_toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar installed on the line above, so these calls
        // depend on setSupportActionBar running first.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The up arrow simply finishes this activity and returns to whatever screen is below it.
        toolbar.setNavigationOnClickListener(new NavigationClickListener());

        /* Show actionbar shadow below Lollipop */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Older platforms draw no toolbar elevation, so a separate shadow view is made visible
            // instead.
            findViewById(R.id.track_details_actionbar_shadow).setVisibility(View.VISIBLE);
        }

        // set up loading screen stuff
        loadingOverlay = findViewById(R.id.track_details_loading_overlay);
        loadingProgress = findViewById(R.id.track_details_loading_progress);

        /*
         * Read the track to show from the intent
         */

        Intent intent = getIntent();
        // -1 is the default when the extra is absent, so it doubles as the "no track" marker
        // checked below.
        trackId = intent.getLongExtra("com.medbridge.clinician.activities.TrackDetailsActivity.track_id_key", -1);
        overdue = getIntent().getBooleanExtra("com.medbridge.clinician.activities.TrackDetailsActivity.overdue_key", false);

        // finish() only schedules the activity to close, so the rest of onCreate still runs and
        // the views below are still set up.
        if (trackId == -1) {
            Toast.makeText(getApplicationContext(), R.string.error_knowledge_track_could_not_be_loaded, Toast.LENGTH_LONG).show();
            finish();
        }
        sectionList = findViewById(R.id.track_details_section_list);

        // set up recycler view things
        sectionList.setHasFixedSize(true);
        sectionLayoutManager = new LinearLayoutManager(this);
        sectionLayoutManager.setAutoMeasureEnabled(true);
        sectionList.setLayoutManager(sectionLayoutManager);
        // With nested scrolling off, this list does not take part in nested scroll dispatch with
        // its parent.
        sectionList.setNestedScrollingEnabled(false);
        sectionsAdapter = new TrackSectionsAdapter();
        sectionList.setAdapter(sectionsAdapter);

        // Assigned last; the adapters only bind rows after a response arrives, which is after
        // onResume, so the field is set by then.
        activity = this;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner animation while the screen is in the background; onResume restarts it
        // through showLoading.
        loadingProgress.stopSpin();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means that returning from an opened item fetches the track
        // again, so progress and lock state are shown fresh.
        showLoading();
        fetchTrackDetails();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes the memory level to the shared app data together with this screen's name.
        ClinicianApp.getAppData().onTrimMemory(getScreenName(), level);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 255 is the request code used by navigateToLogin; any result other than OK means the
        // login screen was left without signing in, so the session is cleared again.
        switch (requestCode) {
            case 255:
                if (resultCode != Activity.RESULT_OK) {
                    logOut(false);
                }
                break;
            default:
        }
    }

    private void navigateToLogin() {
        // Clears the session first, then opens the login screen for a result that onActivityResult
        // checks.
        logOut(false);
        Intent loginIntent = new Intent(activity, LoginActivitySlides.class);
        startActivityForResult(loginIntent, 255);
    }

    private void fetchTrackDetails() {
        // Asynchronous; the outcome arrives in KnowledgeTrackCallback, which stores the track and
        // refreshes the list or shows an error.
        ClinicianApp.getNetworkManager().getTrackDetails(trackId, new KnowledgeTrackCallback());
    }

    private void onTrackLoaded() {
        // The callback can run off the UI thread, so the adapter refresh and overlay fade are
        // posted to it; if already on the UI thread, runOnUiThread runs the block at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sectionsAdapter.notifyDataSetChanged();
                hideLoading();
            }
        });
    }

    private void hideLoading() {
        // Jumps the bar to its maximum (100, set in showLoading) so it reads as finished while the
        // overlay fades.
        loadingProgress.setProgress(loadingProgress.getMax());
        loadingProgress.stopSpin();
        // Fades the overlay to fully transparent, then marks it GONE so the invisible overlay
        // stops taking touches; the spinner is stopped again once the animation ends.
        loadingOverlay.animate().alpha(0.0f).withEndAction(new Runnable() {
            @Override
            public void run() {
                loadingProgress.stopSpin();
                loadingOverlay.setVisibility(View.GONE);
            }
        }).start();
    }

    private void showLoading() {
        // Besides the overlay, this resets the status bar colour and records a screen view, so
        // each resume counts as one view.
        setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        ClinicianApp.getAnalytics().trackScreen("Knowledge Track Details");
        loadingOverlay.setVisibility(View.VISIBLE);
        // Alpha is restored because hideLoading leaves the overlay at 0 after its fade.
        loadingOverlay.setAlpha(1.0f);
        loadingProgress.startSpin();
        // Indeterminate while the request is pending; progress is reset to 0 of 100 so the next
        // hideLoading can jump straight to the maximum.
        loadingProgress.setIndeterminate(true);

        loadingProgress.setProgress(0);
        loadingProgress.setMax(100);
    }

    private void showInfoDialog(int titleRes, int bodyRes) {
        // Shared by the desktop-only and sequential-warning dialogs; the OK button only dismisses.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);
        alertBuilder.setTitle(titleRes);
        alertBuilder.setMessage(bodyRes);
        alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertBuilder.create().show();
    }

    public void showDesktopOnlyDialog() {
        showInfoDialog(R.string.knowledge_tracks_desktop_only_title, R.string.knowledge_tracks_desktop_only_message);
    }

    public void showSequentialWarningDialog() {
        showInfoDialog(R.string.knowledge_tracks_sequential_warning_title, R.string.knowledge_tracks_sequential_warning_message);
    }

    /**
     * Starts the item screen with the item's id, completion and started flags, the track name and
     * the student track id, which can differ from trackId. It reads the track field, which is set
     * whenever item rows exist.
     */
    public void openTrackItem(KnowledgeTrack.TrackItem item) {
        Log.d(getScreenName(), "KT item clicked");

        ClinicianApp.getAnalytics().trackKnowledgeTrackItemOpened(item.getType(), item.getTypeId());
        Intent itemIntent = new Intent(activity, KnowledgeTrackItemActivity.class);
        itemIntent.putExtra("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_item_id_key", item.getId());
        itemIntent.putExtra("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_item_completed", item.isCompleted());
        itemIntent.putExtra("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_item_started", item.isStarted());
        itemIntent.putExtra("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_name_key", this.track.getName());
        itemIntent.putExtra("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_id_key", track.getStudentTrack().getId());
        // Courses also pass their image path as the thumbnail; quizzes pass their type id as the
        // quiz extra, matched here against a literal type name.
        if (item.getType().equals(KnowledgeTrackItem.KnowledgeTrackItemType.COURSE.getWebServiceName())) {
            itemIntent.putExtra("thumbnail_key", item.getImageFilepath());
        }

        if (item.getType().equals("Quiz")) {
            itemIntent.putExtra("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.quiz", item.getTypeId());
        }

        startActivity(itemIntent);
    }

    private class NavigationClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            finish();
        }
    }

    private class KnowledgeTrackCallback extends ErrorLoggingCallback<KnowledgeTrack> {

        /**
         * Runs the base handling, then shows the network error dialog; dismissing it closes the
         * screen, so a failed load does not leave the loading overlay showing with no data.
         */
        @Override
        public void genericError(ErrorType errorType, String errorMessage) {
            super.genericError(errorType, errorMessage);

            NetworkErrorDialog.showNetworkError(KnowledgeTrackDetailsActivity.this, errorType, new NetworkErrorDialog.DismissListener() {
                @Override
                public void onDismiss() {
                    finish();
                }
            });
        }

        @Override
        public void success(Response<KnowledgeTrack> response) {
            // The body replaces any previously loaded track before the refresh, so a reload
            // redraws every row from the new data.
            KnowledgeTrackDetailsActivity.this.track = response.body();
            KnowledgeTrackDetailsActivity.this.onTrackLoaded();
        }

        @Override
        public void unauthenticated(Response<?> response) {
            // Skips the login redirect while a session check is already in progress, so two login
            // flows are not started at once.
            if (!isSessionCheckRunning()) {
                navigateToLogin();
            }
        }
    }

    /**
     * Row 0 is the track header and rows 1..n are the sections, so n sections give n + 1 rows.
     * Every row uses the same layout, and binding toggles which half is visible.
     */
    private class TrackSectionsAdapter extends RecyclerView.Adapter<TrackSectionsAdapter.TrackSectionViewHolder> {

        @Override
        public TrackSectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View trackSectionView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_knowledge_track_section, parent, false);

            return new TrackSectionViewHolder(trackSectionView);
        }

        @Override
        public void onBindViewHolder(TrackSectionViewHolder holder, int position) {
            // Rows are recycled between the header and section roles, so each branch sets the
            // visibility of both containers.
            if (position == 0) {
                holder.sectionHeaderContainer.setVisibility(View.GONE);
                holder.headerContainer.setVisibility(View.VISIBLE);

                holder.headerTitleText.setText(track.getName());
                // With no due date the label is hidden; otherwise the formatted date is placed
                // into the due-date string resource.
                if (track.getStudentTrack().getDueDate() != null) {
                    holder.dueDateText.setVisibility(View.VISIBLE);
                    holder.dueDateText.setText(getResources().getString(R.string.knowledge_track_due_date, FormatUtils.formatDate(activity, track.getStudentTrack().getDueDate())));
                    // Overdue dates get the red background and primary text colour; all others get
                    // yellow with dark text.
                    if (overdue) {
                        holder.dueDateText.setBackgroundResource(R.drawable.rounded_corner_red);
                        holder.dueDateText.setTextColor(ContextCompat.getColor(KnowledgeTrackDetailsActivity.this, R.color.colorPrimary));
                    } else {
                        holder.dueDateText.setBackgroundResource(R.drawable.rounded_corner_yellow);
                        holder.dueDateText.setTextColor(ContextCompat.getColor(KnowledgeTrackDetailsActivity.this, R.color.colorTextDark87));
                    }
                } else {
                    holder.dueDateText.setVisibility(View.GONE);
                }
                // setTextOrHide handles a missing description, so no separate visibility check is
                // done here.
                FormatUtils.setTextOrHide(holder.headerDescriptionText, track.getDescription());
                // The same completion percentage drives both the text and the header progress bar
                // below.
                holder.progressPercentText.setText(getResources().getString(R.string.knowledge_track_progress_percent, track.getStudentTrack().getCompletionPercentage()));
                // A minimum score is only shown when it is above zero; zero or below hides the
                // label.
                if (track.getMinScore() > 0) {
                    holder.minimumScoreText.setText(getResources().getString(R.string.knowledge_track_minimum_score, track.getMinScore()));
                } else {
                    holder.minimumScoreText.setVisibility(View.GONE);
                }


                holder.headerProgressBar.setProgress(track.getStudentTrack().getCompletionPercentage());
            } else {
                holder.sectionHeaderContainer.setVisibility(View.VISIBLE);
                holder.headerContainer.setVisibility(View.GONE);

                // The header takes row 0, so row 1 maps to section index 0; the number label uses
                // position, so that section is labelled 1.
                KnowledgeTrack.Section section = track.getSections().get(position - 1);
                if (section != null) {
                    holder.sectionTitleText.setText(section.getName());
                    holder.sectionNumberText.setText(getResources().getString(R.string.knowledge_track_section_count, position));

                    FormatUtils.setTextOrHide(holder.sectionDescriptionText, section.getDescription());

                    // Locked takes precedence over completed: a locked section shows only the lock
                    // icon with empty text and its overlay, a completed one shows the check and
                    // text, and any other hides both.
                    if (section.isLocked()) {
                        holder.sectionCompleteText.setVisibility(View.VISIBLE);
                        holder.sectionCompleteText.setText("");
                        holder.sectionCompleteText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_black_24dp, 0, 0, 0);
                        holder.sectionLockedOverlay.setVisibility(View.VISIBLE);
                    } else if (section.isCompleted()) {
                        holder.sectionCompleteText.setVisibility(View.VISIBLE);
                        holder.sectionCompleteText.setText(R.string.knowledge_track_section_complete);
                        holder.sectionCompleteText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done_16x16_green, 0, 0, 0);
                        holder.sectionLockedOverlay.setVisibility(View.GONE);
                    } else {
                        holder.sectionCompleteText.setVisibility(View.GONE);
                        holder.sectionLockedOverlay.setVisibility(View.GONE);
                    }

                    // A new layout manager and items adapter are attached on every bind, so a
                    // recycled row always shows the items of the section it is now bound to.
                    LinearLayoutManager itemLayoutManager = new LinearLayoutManager(activity);
                    holder.sectionItemsRecycler.setLayoutManager(itemLayoutManager);
                    holder.sectionItemsRecycler.setNestedScrollingEnabled(false);

                    SectionItemsAdapter sectionItemsAdapter = new SectionItemsAdapter(section);
                    holder.sectionItemsRecycler.setAdapter(sectionItemsAdapter);
                } else {
                    Log.d(getScreenName(), "section null, ignoring bind");
                }
            }
        }

        @Override
        public int getItemCount() {
            int count = 0;
            // Zero rows until the track has loaded; after that, one header row plus one row per
            // section.
            if (track == null) {
                count = 0;
            } else {
                count = track.getSections().size() + 1;
            }
            return count;
        }

        /**
         * Holds both the header views and the section views of the shared row layout; only one
         * half is visible at a time.
         */
        public class TrackSectionViewHolder extends RecyclerView.ViewHolder {
            // track section header stuff
            public View headerContainer;
            private TextView headerTitleText,
                    headerDescriptionText,
                    minimumScoreText,
                    progressPercentText,
                    dueDateText;
            private SimpleProgressBar headerProgressBar;

            // track section item stuff
            public View sectionHeaderContainer;
            public TextView sectionTitleText,
                    sectionDescriptionText,
                    sectionNumberText,
                    sectionCompleteText;
            public RecyclerView sectionItemsRecycler;
            public View sectionLockedOverlay;

            public TrackSectionViewHolder(View itemView) {
                super(itemView);

                headerContainer = itemView.findViewById(R.id.track_header_container);
                headerTitleText = itemView.findViewById(R.id.track_details_title);
                headerDescriptionText = itemView.findViewById(R.id.track_details_description);
                minimumScoreText = itemView.findViewById(R.id.track_details_minimum_score);
                progressPercentText = itemView.findViewById(R.id.track_details_progress_percent);
                dueDateText = itemView.findViewById(R.id.track_details_track_due_date);
                headerProgressBar = itemView.findViewById(R.id.track_details_track_progress_bar);

                sectionHeaderContainer = itemView.findViewById(R.id.section_header_container);
                sectionTitleText = itemView.findViewById(R.id.kt_section_title_text);
                sectionDescriptionText = itemView.findViewById(R.id.kt_section_description_text);
                sectionNumberText = itemView.findViewById(R.id.kt_section_number_text);
                sectionCompleteText = itemView.findViewById(R.id.kt_section_complete_text);
                sectionItemsRecycler = itemView.findViewById(R.id.kt_section_item_recycler);
                // The nested item list is sized by its row, not by its contents, so item changes
                // do not trigger a resize of it.
                sectionItemsRecycler.setHasFixedSize(true);
                sectionLockedOverlay = itemView.findViewById(R.id.kt_section_locked_overlay);
            }
        }
    }

    /**
     * One adapter per section row, listing that section's track items as cards.
     */
    private class SectionItemsAdapter extends RecyclerView.Adapter<SectionItemsAdapter.ItemViewHolder> {

        private KnowledgeTrack.Section section;

        public SectionItemsAdapter(KnowledgeTrack.Section section) {
            super();
            this.section = section;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View trackItemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_knowledge_track_item, parent, false);

            return new ItemViewHolder(trackItemView);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Items are looked up by position in the section's own item list; a null entry leaves
            // the recycled card as it was, with only a log line.
            KnowledgeTrack.TrackItem item = section.getTrack_items().get(position);
            if (item != null) {
                holder.typeText.setText(KnowledgeTrackItem.getKTItemTypeName(activity, item.getType()));
                holder.titleText.setText(item.getName());

                // An item that is neither desktop-only nor optional hides the flag row and opens
                // on tap. A desktop-only item shows its flag, and a tap gives the desktop-only
                // dialog even if it is also optional. An item that is only optional shows its flag
                // and opens normally.
                if (!item.isDesktopOnly() && !item.isOptional()) {
                    holder.flagRow.setVisibility(View.GONE);
                    holder.cardRoot.setOnClickListener(new TrackItemClickListener(item));
                } else {
                    holder.flagRow.setVisibility(View.VISIBLE);

                    if (item.isDesktopOnly()) {
                        holder.desktopOnlyText.setVisibility(View.VISIBLE);

                        holder.cardRoot.setOnClickListener(new DesktopOnlyClickListener());
                    } else {
                        holder.desktopOnlyText.setVisibility(View.GONE);

                        holder.cardRoot.setOnClickListener(new TrackItemClickListener(item));
                    }

                    if (item.isOptional()) {
                        holder.optionalText.setVisibility(View.VISIBLE);
                    } else {
                        holder.optionalText.setVisibility(View.GONE);
                    }
                }

                // Only course types show instructors, accreditation text and a progress bar; the
                // first two are looked up in the shared app data by the item's type id, and all
                // three are hidden for other types.
                if (item.getType().equals("Course") ||
                item.getType().equals("CustomCourse")) {
                    String instructors = ClinicianApp.getAppData().getAllInstructorsById(item.getTypeId());
                    FormatUtils.setTextOrHide(holder.instructorText, instructors);

                    String accreditationMessage = ClinicianApp.getAppData().getAccreditationMessageById(item
                                    .getTypeId()
                    );
                    FormatUtils.setTextOrHide(holder.accreditationText, accreditationMessage);

                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(item.getProgress());
                } else {
                    holder.accreditationText.setVisibility(View.GONE);
                    holder.instructorText.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                }

                // The subscription error text is shown only when the item carries one.
                if (item.hasSubscriptionErrorMessage()) {
                    holder.subscriptionErrorText.setVisibility(View.VISIBLE);
                    holder.subscriptionErrorText.setText(item.getSubscriptionErrorMessage());
                } else {
                    holder.subscriptionErrorText.setVisibility(View.GONE);
                }

                // Picasso loads the image path into the thumbnail asynchronously; items without a
                // thumbnail hide the whole panel.
                if (item.hasThumbnail()) {
                    holder.thumbnailPanel.setVisibility(View.VISIBLE);
                    Picasso.get()
                                    .load(item.getImageFilepath())
                                    .into(holder.thumbnail);
                } else {
                    holder.thumbnailPanel.setVisibility(View.GONE);
                }

                // Set after the listeners above, so for a locked item this replaces them and any
                // tap shows the sequential-warning dialog. The item's own overlay is shown only
                // when its section is unlocked, since a locked section already has its own
                // overlay.
                if (item.isLocked()) {
                    holder.cardRoot.setOnClickListener(new LockedItemClickListener());
                    holder.completedLockedIcon.setVisibility(View.VISIBLE);
                    holder.completedLockedIcon.setImageResource(R.drawable.ic_lock_black_24dp);
                    if (!section.isLocked()) {
                        holder.lockedOverlay.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.lockedOverlay.setVisibility(View.GONE);
                    // Completed items show the green check on a light grey card. Started but
                    // unfinished items keep the grey card without an icon, and untouched items use
                    // the normal background.
                    if (item.isCompleted()) {
                        holder.completedLockedIcon.setVisibility(View.VISIBLE);
                        holder.completedLockedIcon.setImageResource(R.drawable.ic_done_green);
                        holder.cardRoot.setBackgroundColor(
                                        ContextCompat.getColor(activity, R.color.colorBackgroundLightGray)
                        );
                    } else {
                        holder.completedLockedIcon.setVisibility(View.GONE);
                        if (item.isStarted()) {
                            holder.cardRoot.setBackgroundColor(
                                            ContextCompat.getColor(
                                                            activity,
                                                            R.color.colorBackgroundLightGray
                                            )
                            );
                        } else {
                            holder.cardRoot.setBackgroundColor(
                                            ContextCompat.getColor(activity, R.color.colorBackground)
                            );
                        }
                    }
                }
            } else {
                Log.d(getScreenName(), "item null, ignoring bind");
            }
        }

        @Override
        public int getItemCount() {
            int result;

            // A null section yields an empty list instead of failing.
            if (section == null) {
                result = 0;
            } else {
                result = section.getTrack_items().size();
            }

            return result;
        }

        /**
         * Looks up every card view once when the holder is created, so binding only sets values
         * and visibility.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public CardView cardRoot;
            public TextView typeText, titleText, instructorText, accreditationText, optionalText, desktopOnlyText;
            public View flagRow;
            public SimpleProgressBar progressBar;
            public ImageView completedLockedIcon, thumbnail;
            public View thumbnailPanel;
            public View lockedOverlay;
            public TextView subscriptionErrorText;

            public ItemViewHolder(View itemView) {
                super(itemView);

                cardRoot = itemView.findViewById(R.id.card_root);
                typeText = itemView.findViewById(R.id.kt_item_type_text);
                titleText = itemView.findViewById(R.id.kt_item_title_text);
                instructorText = itemView.findViewById(R.id.kt_item_instructor_text);
                accreditationText = itemView.findViewById(R.id.kt_item_accreditation_text);
                progressBar = itemView.findViewById(R.id.kt_item_progress_bar);
                completedLockedIcon = itemView.findViewById(R.id.kt_item_completed_locked_icon);
                thumbnail = itemView.findViewById(R.id.kt_item_thumbnail);
                thumbnailPanel = itemView.findViewById(R.id.kt_item_thumbnail_panel);
                optionalText = itemView.findViewById(R.id.kt_item_optional_text);
                desktopOnlyText = itemView.findViewById(R.id.kt_item_desktop_only_text);
                flagRow = itemView.findViewById(R.id.kt_item_flag_row);
                lockedOverlay = itemView.findViewById(R.id.kt_item_locked_overlay);

                subscriptionErrorText = itemView.findViewById(R.id.kt_item_subscription_error_message);
            }

        }

    }

    /**
     * Used for desktop-only items, so a tap explains the restriction instead of opening the item.
     */
    private class DesktopOnlyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            showDesktopOnlyDialog();
        }
    }

    /**
     * Attached to locked items, so a tap shows the sequential-order warning.
     */
    private class LockedItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            showSequentialWarningDialog();
        }
    }

    /**
     * Keeps the item it was created for; a tap passes that item to openTrackItem.
     */
    private class TrackItemClickListener implements View.OnClickListener {

        private KnowledgeTrack.TrackItem trackItem;

        public TrackItemClickListener(KnowledgeTrack.TrackItem trackItem) {
            this.trackItem = trackItem;
        }

        @Override
        public void onClick(View view) {
            openTrackItem(trackItem);
        }
    }

}
