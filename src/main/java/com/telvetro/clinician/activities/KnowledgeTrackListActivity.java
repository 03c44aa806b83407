/*
 * Shows the signed-in clinician's knowledge tracks as a scrolling card list, with in-progress and
 * completed tabs, a navigation drawer and buttons that jump to the course screens. Paging state
 * lives in static fields, so every instance shares it and it outlives any one of them. Each resume
 * calls updateTabs, which clears the cached list through resetList and starts a fetch via
 * loadNextPage. KnowledgeTrackLoadCallback then fills the app-wide data cache, and TrackAdapter
 * reads that cache directly. A UUID stamped on each request lets callbacks for a superseded
 * request be dropped, and one successful response marks the whole list as loaded.
 */
package com.telvetro.clinician.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.fragments.NavDrawerFragment;
import com.telvetro.clinician.model.StudentKnowledgeTrack;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.etc.NetworkErrorDialog;
import com.telvetro.core.network.ErrorLoggingCallback;
import com.telvetro.core.views.ProgressSpinner;
import com.telvetro.core.views.SimpleProgressBar;

import retrofit2.Response;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class KnowledgeTrackListActivity extends ClinicianActivity implements NavDrawerFragment.NavigationHost {

    /**
     * Which tab is shown; it picks both the endpoint in loadTracks and how cards are drawn. It is
     * set from the tabs, an intent extra or a successful result for request code 254, and starts
     * as in progress.
     */
    private static KnowledgeTrackStatus statusFilter;
    /**
     * Identifies the single request allowed in flight; null means none. Each callback compares its
     * own id against it, so when resetList sets it to null, any older response or error is
     * ignored.
     */
    private static UUID pendingRequestId;
    /**
     * Set once the list has loaded; it removes the footer row and stops further loads.
     */
    private static boolean allTracksLoaded;
    /**
     * Set by a failed request. While it is true, loadNextPage does nothing and the footer shows a
     * retry button. resetList leaves it alone, so in this class only the retry button clears it.
     */
    private static boolean loadFailed;
    /**
     * Furthest list position reported to loadMoreIfNeeded; it only grows until resetList sets it
     * back to 0.
     */
    private static int pageOffset;

    private ToggleButton inProgressTab;
    private ToggleButton completedTab;
    private View myCoursesHeader;
    private RecyclerView.Adapter<TrackViewHolder> adapter;
    private RecyclerView courseRecycler;
    private Toolbar toolbar;
    private Button myCoursesButton;
    private Button courseLibraryButton;
    private NavDrawerFragment navDrawerFragment;
    private View navDrawerView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private View filtersView;
    private TextView emptyText;

    static {
        // A static initializer runs once per process, not per activity, so a new instance sees
        // whatever state an earlier one left behind.
        KnowledgeTrackListActivity.pendingRequestId = null;
        KnowledgeTrackListActivity.allTracksLoaded = false;
        KnowledgeTrackListActivity.loadFailed = false;
        KnowledgeTrackListActivity.pageOffset = 0;
        KnowledgeTrackListActivity.statusFilter = KnowledgeTrackStatus.KT_INPROGRESS;
    }

    public KnowledgeTrackListActivity() {
        super();
    }

    /**
     * Shows the empty message only when the cached list has no tracks, choosing the text for the
     * current tab. It is called only after a load succeeds, because updateTabs hides the message
     * before each reload.
     */
    private void updateEmptyState() {
        if (ClinicianApp.getDataCache().getKnowledgeTrackListSize() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            if (KnowledgeTrackListActivity.statusFilter == KnowledgeTrackStatus.KT_INPROGRESS) {
                emptyText.setText(R.string.no_inprogress_knowledge_tracks);
            } else {
                emptyText.setText(R.string.no_completed_knowledge_tracks);
            }
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Raises pageOffset to viewItem only when viewItem is further along. With 40 tracks cached,
     * viewItem 30 gives 30 + 15 = 45 > 40 and a load, while viewItem 20 gives 35 and no load. With
     * an empty cache any call loads. The guards in loadNextPage stop duplicate requests.
     */
    private void loadMoreIfNeeded(int viewItem) {
        if (viewItem > KnowledgeTrackListActivity.pageOffset) {
            KnowledgeTrackListActivity.pageOffset = viewItem;
        }
        // Fetch more once the furthest seen position is within 15 items of the end of the list
        if (KnowledgeTrackListActivity.pageOffset + 15 > ClinicianApp.getDataCache().getKnowledgeTrackListSize()) {
            this.loadNextPage();
        }
    }

    /**
     * Starts a fetch only when no earlier one failed, the list is not complete and none is
     * pending. The fresh UUID is stored before the call so that the callback created in loadTracks
     * carries the same id.
     */
    private synchronized void loadNextPage() {
        if (!KnowledgeTrackListActivity.loadFailed && !KnowledgeTrackListActivity.allTracksLoaded &&
                KnowledgeTrackListActivity.pendingRequestId == null) {
            KnowledgeTrackListActivity.pendingRequestId = UUID.randomUUID();
            this.loadTracks(KnowledgeTrackListActivity.pendingRequestId);
        }
    }

    /**
     * Changing the filter and then calling updateTabs reloads the list for the new tab;
     * switchToInProgress below does the same for the other tab.
     */
    private void switchToCompleted() {
        KnowledgeTrackListActivity.statusFilter = KnowledgeTrackStatus.KT_COMPLETED;
        this.updateTabs();
    }

    private void switchToInProgress() {
        KnowledgeTrackListActivity.statusFilter = KnowledgeTrackStatus.KT_INPROGRESS;
        this.updateTabs();
    }

    /**
     * Replaces this screen with the course list in library mode. FLAG_ACTIVITY_NO_ANIMATION,
     * finish and then overridePendingTransition(0, 0) together make the switch without a
     * transition animation.
     */
    public void openCourseLibrary() {
        final Intent intent = new Intent(this.getApplicationContext(), CourseListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(CourseListActivity.MYCOURSES, CourseListActivity.CourseFilter.LIBRARY.getValue());
        this.startActivity(intent);
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * Empties the shared cached list and clears paging state, then requests the first page and
     * redraws so the footer spinner shows at position 0. Clearing pendingRequestId first is what
     * lets loadNextPage issue the new request, and it also makes callbacks from the old one be
     * ignored.
     */
    public void resetList() {
        this.invalidateOptionsMenu();
        KnowledgeTrackListActivity.pageOffset = 0;
        KnowledgeTrackListActivity.allTracksLoaded = false;
        KnowledgeTrackListActivity.pendingRequestId = null;
        ClinicianApp.getDataCache().setKnowledgeTrackList((List<StudentKnowledgeTrack>)Collections.EMPTY_LIST);
        this.loadNextPage();
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Reloads the list and restyles the tabs for statusFilter; it runs on every resume as well as
     * on tab changes. The setChecked calls fire the tab listeners, but those act only when the
     * filter differs, which it no longer does, so no second reload follows.
     */
    public void updateTabs() {
        switch (statusFilter) {
            case KT_COMPLETED: {
                this.emptyText.setVisibility(View.GONE);
                this.resetList();
                ClinicianApp.getAnalytics().trackScreen("Completed Knowledge Tracks");
                this.myCoursesHeader.setVisibility(View.VISIBLE);
                this.inProgressTab.setTextColor(ContextCompat.getColor(this, R.color.colorTextDark26));
                this.completedTab.setTextColor(ContextCompat.getColor(this, R.color.colorButtonBlue));
                this.inProgressTab.setChecked(false);
                this.completedTab.setChecked(true);
                break;
            }
            case KT_INPROGRESS: {
                this.emptyText.setVisibility(View.GONE);
                this.resetList();
                ClinicianApp.getAnalytics().trackScreen("In Progress Knowledge Tracks");
                this.myCoursesHeader.setVisibility(View.VISIBLE);
                this.inProgressTab.setTextColor(ContextCompat.getColor(this, R.color.colorButtonBlue));
                this.completedTab.setTextColor(ContextCompat.getColor(this, R.color.colorTextDark26));
                this.inProgressTab.setChecked(true);
                this.completedTab.setChecked(false);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Same hand-off as openCourseLibrary, but with the in-progress course filter instead of the
     * library one.
     */
    @Override
    public void showMyCourses() {
        final Intent intent = new Intent(this.getApplicationContext(), CourseListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(CourseListActivity.MYCOURSES, CourseListActivity.CourseFilter.INPROGRESS.getValue());
        this.startActivity(intent);
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * A cancel with any request code sends the user to the course library; this includes the login
     * started with code 255 after an unauthenticated response. A success counts only for request
     * code 254, which switches to the in-progress tab, and onResume then reloads.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            this.openCourseLibrary();
        } else if (resultCode == RESULT_OK && requestCode == 254) {
            this.switchToInProgress();
        }
    }

    /**
     * With the drawer closed, Back launches the home screen instead of finishing, so this activity
     * is not finished here.
     */
    @Override
    public void onBackPressed() {
        if (!this.closeDrawerIfOpen()) {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            this.startActivity(intent);
        }
    }

    /**
     * Passed on to the drawer toggle so its home indicator follows the new configuration.
     */
    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        this.drawerToggle.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_course_list);
        this.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        (this.toolbar = this.findViewById(R.id.toolbar)).setTitle(R.string.knowledge_tracks_nav);
        this.setSupportActionBar(this.toolbar);
        // Before Lollipop there is no view elevation, so a separate shadow view stands in; on
        // newer versions the toolbar is flattened instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.findViewById(R.id.course_list_actionbar_shadow).setVisibility(View.VISIBLE);
        } else {
            this.toolbar.setElevation(0.0f);
        }
        this.myCoursesButton = this.findViewById(R.id.my_courses_button);
        this.courseLibraryButton = this.findViewById(R.id.course_library_button);
        this.drawerLayout = this.findViewById(R.id.drawer_root);
        // The filters pane is locked closed, so it cannot be swiped open on this screen.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, this.filtersView = this.findViewById(R.id.course_filters_fragment));
        this.navDrawerView = this.findViewById(R.id.nav_drawer);
        (this.navDrawerFragment = (NavDrawerFragment)this.getSupportFragmentManager().findFragmentById(R.id.nav_drawer)).highlightSection(NavDrawerFragment.SectionType.KNOWLEDGE_TRACKS);
        // The toggle ties the toolbar's home button to the drawer; its indicator is synced in
        // onPostCreate.
        drawerLayout.addDrawerListener(this.drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, this.toolbar, R.string.app_name, R.string.course_list));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        (this.courseRecycler = this.findViewById(R.id.course_card_recycler)).setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The adapter holds no data of its own and reads the shared data cache on every bind.
        this.courseRecycler.setAdapter(this.adapter = new TrackAdapter());
        this.emptyText = this.findViewById(R.id.no_list_items_card_text);
        this.myCoursesHeader = this.findViewById(R.id.my_courses_header);
        this.inProgressTab = this.findViewById(R.id.tab_in_progress);
        this.completedTab = this.findViewById(R.id.tab_completed);
        this.courseLibraryButton.setOnClickListener(v -> {
            this.drawerLayout.closeDrawer(this.navDrawerView);
            this.openCourseLibrary();
        });
        this.myCoursesButton.setOnClickListener(v -> {
            this.drawerLayout.closeDrawer(this.navDrawerView);
            this.showMyCourses();
        });
        // A click only ever checks a tab, so tapping the selected one cannot uncheck it. The
        // checked-change listener does the switch, and it does nothing when the tab is already the
        // current filter.
        this.inProgressTab.setOnClickListener(v -> this.inProgressTab.setChecked(true));
        this.inProgressTab.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && KnowledgeTrackListActivity.statusFilter != KnowledgeTrackStatus.KT_INPROGRESS) {
                this.completedTab.setChecked(false);
                this.switchToInProgress();
            }
        });
        this.completedTab.setOnClickListener(v -> this.completedTab.setChecked(true));
        this.completedTab.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && KnowledgeTrackListActivity.statusFilter != KnowledgeTrackStatus.KT_COMPLETED) {
                this.inProgressTab.setChecked(false);
                this.switchToCompleted();
            }
        });
        // Only sets the filter; the load itself waits for onResume.
        this.readStatusFromIntent(this.getIntent());
    }

    /**
     * A new intent delivered to an existing instance may change the tab; the onResume that follows
     * applies it through updateTabs.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        this.readStatusFromIntent(intent);
    }

    /**
     * Syncing after restore makes the toggle icon match whether the drawer is open.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.drawerToggle.syncState();
    }

    /**
     * Runs after onResume, so updateTabs has normally already started a request, and this call is
     * then held back by the pending check in loadNextPage.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        this.loadMoreIfNeeded(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.updateTabs();
    }

    /**
     * Lets the shared data cache drop data under memory pressure, tagged with this screen's name.
     */
    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
        ClinicianApp.getDataCache().onTrimMemory(this.getScreenName(), level);
    }

    /**
     * Returns true only when it closed the nav drawer, which tells onBackPressed that the press
     * was used.
     */
    @Override
    public boolean closeDrawerIfOpen() {
        if (this.drawerLayout.isDrawerOpen(this.navDrawerView)) {
            this.drawerLayout.closeDrawer(this.navDrawerView);
            return true;
        }
        return false;
    }

    /**
     * Reads the tab from an int extra, 0 for in progress and 1 for completed. With no extra, the
     * current filter is kept. fromValue yields null for any other int.
     */
    private void readStatusFromIntent(final Intent intent) {
        if (intent.hasExtra("com.telvetro.clinician.activities.TrackListActivity.MYCOURSES")) {
            KnowledgeTrackListActivity.statusFilter = KnowledgeTrackStatus.fromValue(intent.getIntExtra("com.telvetro.clinician.activities.TrackListActivity.MYCOURSES", KnowledgeTrackStatus.KT_INPROGRESS.getValue()));
        }
    }

    /**
     * Calls the endpoint for the current tab. Each callback is stamped with pendingRequestId,
     * which loadNextPage has just set to the same UUID it passes in as requestId.
     */
    private void loadTracks(final UUID requestId) {
        switch (KnowledgeTrackListActivity.statusFilter) {
            case KT_COMPLETED: {
                ClinicianApp.getApiClient().getKnowledgeTracksCompleted(new KnowledgeTrackListActivity.KnowledgeTrackLoadCallback(KnowledgeTrackListActivity.pendingRequestId));
                break;
            }
            case KT_INPROGRESS: {
                ClinicianApp.getApiClient().getKnowledgeTracksInProgress(new KnowledgeTrackListActivity.KnowledgeTrackLoadCallback(KnowledgeTrackListActivity.pendingRequestId));
                break;
            }
        }
    }

    /**
     * Opens the details screen for one track, passing its id and overdue flag as extras.
     */
    public void openTrackDetails(final long knowledgeTrackId, final boolean overdue) {
        final Intent intent = new Intent(this, KnowledgeTrackDetailsActivity.class);
        intent.putExtra("com.medbridge.clinician.activities.TrackDetailsActivity.track_id_key", knowledgeTrackId);
        intent.putExtra("com.medbridge.clinician.activities.TrackDetailsActivity.overdue_key", overdue);
        this.startActivity(intent);
    }

    /**
     * Tab filter whose int value travels in intent extras and maps back through fromValue.
     */
    public enum KnowledgeTrackStatus
    {
        KT_INPROGRESS(0),
        KT_COMPLETED(1);

        /**
         * Built once in the static block from values(). fromValue looks ints up here and gets null
         * for any that are not mapped.
         */
        private static HashMap<Integer, KnowledgeTrackStatus> valueLookup;
        final int value;

        static {
            KnowledgeTrackStatus.valueLookup = new HashMap<Integer, KnowledgeTrackStatus>();
            final KnowledgeTrackStatus[] values = values();
            for (int i = 0; i < values.length; ++i) {
                KnowledgeTrackStatus.valueLookup.put(values[i].getValue(), values[i]);
            }
        }

        private KnowledgeTrackStatus(final int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public static KnowledgeTrackStatus fromValue(final int value) {
            return KnowledgeTrackStatus.valueLookup.get(value);
        }
    }

    /**
     * Holds the views for one row, which is either a track card or the loading footer. Both halves
     * are looked up once so that binding only toggles their visibility.
     */
    private class TrackViewHolder extends RecyclerView.ViewHolder
    {
        private View rootView;
        private View cardRoot;
        private View spinnerRoot;
        private TextView titleText;
        private TextView descriptionText;
        private TextView dueDateText;
        private SimpleProgressBar progressBar;
        private TextView progressPercentText;
        private ImageView completedIcon;
        private View percentAndDueLayout;
        private ProgressSpinner spinner;
        private Button retryButton;

        public TrackViewHolder(final View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.cardRoot = itemView.findViewById(R.id.card_root);
            this.spinnerRoot = this.rootView.findViewById(R.id.spinner_root);
            this.titleText = this.rootView.findViewById(R.id.knowledge_track_title);
            this.descriptionText = this.rootView.findViewById(R.id.knowledge_track_description);
            this.dueDateText = this.rootView.findViewById(R.id.knowledge_track_due_date);
            this.progressBar = this.rootView.findViewById(R.id.progress_bar);
            this.progressPercentText = this.rootView.findViewById(R.id.progress_percent);
            this.completedIcon = this.rootView.findViewById(R.id.knowledge_track_completed_icon);
            this.percentAndDueLayout = this.rootView.findViewById(R.id.percent_and_due);
            this.spinner = this.rootView.findViewById(R.id.spinner);
            this.retryButton = this.rootView.findViewById(R.id.error_retry_btn);
            // Clearing loadFailed must come before loadNextPage, which refuses to start while it
            // is set. The redraw then turns the footer back into a spinner.
            this.retryButton.setOnClickListener(view -> {
                KnowledgeTrackListActivity.loadFailed = false;
                KnowledgeTrackListActivity.this.loadNextPage();
                KnowledgeTrackListActivity.this.adapter.notifyDataSetChanged();
            });
        }
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackViewHolder>
    {
        @Override
        public void onBindViewHolder(final TrackViewHolder holder, final int position) {
            // The extra last row is the loading / retry footer
            if (position == ClinicianApp.getDataCache().getKnowledgeTrackListSize()) {
                // Rows are recycled between footer and card, so each branch sets the visibility of
                // both roots and the spinner state.
                holder.cardRoot.setVisibility(View.GONE);
                holder.spinnerRoot.setVisibility(View.VISIBLE);
                if (KnowledgeTrackListActivity.loadFailed) {
                    // The spinner is stopped and hidden on failure, and shown spinning again while
                    // the next page loads.
                    holder.spinner.setVisibility(View.GONE);
                    holder.spinner.stopSpin();
                    holder.retryButton.setVisibility(View.VISIBLE);
                } else {
                    holder.retryButton.setVisibility(View.GONE);
                    holder.spinner.setVisibility(View.VISIBLE);
                    holder.spinner.startSpin();
                }
            }
            else {
                holder.cardRoot.setVisibility(View.VISIBLE);
                holder.spinnerRoot.setVisibility(View.GONE);
                // A holder that was last used as the footer may still be spinning.
                holder.spinner.stopSpin();
                final StudentKnowledgeTrack track = ClinicianApp.getDataCache().getKnowledgeTrackByIndex(position);
                holder.titleText.setText(FormatUtils.htmlToSpanned(track.getTrackName()));
                FormatUtils.setTextOrHide(holder.descriptionText, "");
                // Completed tracks hide the percent and due-date block, show the completed icon
                // and use a green bar. In-progress tracks show the percent and, when a due date
                // exists, a red badge if overdue or a yellow one if not.
                if (KnowledgeTrackListActivity.statusFilter == KnowledgeTrackStatus.KT_COMPLETED) {
                    holder.percentAndDueLayout.setVisibility(View.GONE);
                    holder.completedIcon.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgressColor(ContextCompat.getColor(KnowledgeTrackListActivity.this, R.color.colorCorrectGreen));
                }
                else {
                    holder.percentAndDueLayout.setVisibility(View.VISIBLE);
                    holder.completedIcon.setVisibility(View.GONE);
                    holder.progressBar.setProgressColor(ContextCompat.getColor(KnowledgeTrackListActivity.this, R.color.colorTextBlue));
                    if (track.getDueDate() != null) {
                        if (track.isOverdue()) {
                            holder.dueDateText.setBackgroundResource(R.drawable.rounded_corner_red);
                            holder.dueDateText.setTextColor(ContextCompat.getColor(KnowledgeTrackListActivity.this, R.color.colorPrimary));
                        } else {
                            holder.dueDateText.setBackgroundResource(R.drawable.rounded_corner_yellow);
                            holder.dueDateText.setTextColor(ContextCompat.getColor(KnowledgeTrackListActivity.this, R.color.colorTextDark87));
                        }
                        holder.dueDateText.setVisibility(View.VISIBLE);
                        holder.dueDateText.setText(KnowledgeTrackListActivity.this.getResources().getString(R.string.knowledge_track_due_date, FormatUtils.formatDate(KnowledgeTrackListActivity.this, track.getDueDate())));
                    } else {
                        holder.dueDateText.setVisibility(View.GONE);
                    }
                }
                // Percent text and bar are set for both tabs from getPercentComplete.
                holder.progressPercentText.setText(KnowledgeTrackListActivity.this.getResources().getString(R.string.knowledge_track_progress_percent, track.getPercentComplete()));
                holder.progressBar.setProgress(track.getPercentComplete());
                // The listener captures this row's track and position, and it is replaced on every
                // bind.
                holder.rootView.setOnClickListener(view -> {
                    Log.d(KnowledgeTrackListActivity.this.getScreenName(), "going to knowledge track=" + track.getTrackId() + " position=" + position);
                    KnowledgeTrackListActivity.this.openTrackDetails(track.getId(), track.isOverdue());
                });
            }
        }

        @Override
        public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new TrackViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_knowledge_track_card, parent, false));
        }

        /**
         * With 5 tracks and allTracksLoaded false the count is 6, and position 5 binds as the
         * footer. After a success the count is 5.
         */
        @Override
        public int getItemCount() {
            // Adds one footer row for the spinner or retry button until the list has loaded.
            return ClinicianApp.getDataCache().getKnowledgeTrackListSize() + (KnowledgeTrackListActivity.allTracksLoaded ? 0 : 1);
        }
    }

    /**
     * Receives the outcome of one list request. The id it was created with is compared with
     * pendingRequestId, so only the current request may change the shared state.
     */
    private class KnowledgeTrackLoadCallback extends ErrorLoggingCallback<List<StudentKnowledgeTrack>> {
        private UUID requestId;

        public KnowledgeTrackLoadCallback(final UUID requestId) {
            this.requestId = requestId;
        }

        @Override
        public void genericError(final ErrorLoggingCallback.ErrorType type, final String message) {
            super.genericError(type, message);
            // Ignore errors from requests that have since been superseded
            if (this.requestId != null && !this.requestId.equals(KnowledgeTrackListActivity.pendingRequestId)) {
                return;
            }
            // Clearing the pending id and setting loadFailed makes the UI-thread redraw show a
            // retry button in the footer. The dialog's callback does nothing more.
            KnowledgeTrackListActivity.pendingRequestId = null;
            KnowledgeTrackListActivity.loadFailed = true;
            KnowledgeTrackListActivity.this.runOnUiThread(() -> KnowledgeTrackListActivity.this.adapter.notifyDataSetChanged());
            NetworkErrorDialog.showNetworkError(KnowledgeTrackListActivity.this, type, () -> {
            });
        }

        @Override
        public void success(final Response<List<StudentKnowledgeTrack>> response) {
            // A response counts only if its id still matches, so the response to a request made
            // before a tab switch or reset is dropped.
            if (this.requestId != null && this.requestId.equals(KnowledgeTrackListActivity.pendingRequestId)) {
                // Sorts newest first by comparing rhs against lhs: tracks created at times 10 and
                // 20 come out as 20 then 10. The list is sorted in place before it joins the
                // cache.
                Collections.sort(response.body(), new Comparator<StudentKnowledgeTrack>() {
                    @Override
                    public int compare(final StudentKnowledgeTrack lhs, final StudentKnowledgeTrack rhs) {
                        return rhs.getCreatedAt().compareTo(lhs.getCreatedAt());
                    }
                });
                // The cache append runs wherever the callback is delivered, while the redraw and
                // the flag changes are posted to the UI thread.
                ClinicianApp.getDataCache().addToKnowledgeTrackList(response.body());
                Log.d(KnowledgeTrackListActivity.this.getScreenName(), "Loaded " + response.body().size() + " knowledge tracks - list size is now " + ClinicianApp.getDataCache().getKnowledgeTrackListSize());
                KnowledgeTrackListActivity.this.runOnUiThread(() -> {
                    KnowledgeTrackListActivity.this.adapter.notifyDataSetChanged();
                    KnowledgeTrackListActivity.pendingRequestId = null;
                    // The track endpoints take no page argument: one response is the whole list.
                    KnowledgeTrackListActivity.allTracksLoaded = true;
                    KnowledgeTrackListActivity.this.updateEmptyState();
                });
            }
        }

        /**
         * Unless a session check is already running, logs out and opens the login screen for a
         * result with request code 255. A cancel from that screen lands in onActivityResult and
         * opens the course library.
         */
        @Override
        public void unauthenticated(final Response<?> response) {
            if (!KnowledgeTrackListActivity.this.isSessionCheckRunning()) {
                KnowledgeTrackListActivity.this.logOut(false);
                final Intent intent = new Intent(KnowledgeTrackListActivity.this, LoginActivitySlides.class);
                KnowledgeTrackListActivity.this.startActivityForResult(intent, 255);
            }
        }
    }
}
