/*
 * Shows a course's modules and segments as one scrolling list, with a progress bar, a "module N of
 * M" label and a title, and highlights the selected segment. A host gives the course through
 * setCourse, the selection through updateSelectedSegment and progress changes through
 * refreshProgress. A course or selection given before onCreateView is kept and applied once the
 * views exist. The inner adapter reads the same Course's flat segment list and draws a module
 * header above the first segment of each module. It reports taps to the registered
 * SegmentSelectionListener.
 */
package com.telvetro.clinician.fragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.model.Course;
import com.telvetro.clinician.model.Module;
import com.telvetro.clinician.model.Segment;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.fragments.MedBridgeFragment;
import com.telvetro.core.views.SimpleProgressBar;

public class CourseOverviewFragment extends MedBridgeFragment {

    private TextView moduleNumOfTotalText;
    /**
     * Stays null until setCourse is called. The fragment and its adapter each hold the same
     * reference once setCourse runs with an activity present.
     */
    private Course course;
    private LinearLayoutManager layoutManager;

    /**
     * Receives the ids of the tapped row's module and segment, not their positions in the list.
     */
    public interface SegmentSelectionListener
    {
        public void onSegmentSelected(long moduleId, long segmentId);
    }
    /**
     * While this is null, tapping a row does nothing and sends no analytics event.
     */
    private SegmentSelectionListener selectionListener;
    /**
     * Created with the fragment, so a selection can be stored before onCreateView. It is attached
     * to the list only in onCreateView.
     */
    private SegmentAdapter segmentAdapter = new SegmentAdapter();
    private RecyclerView segmentList;
    private TextView courseTitleText;
    private SimpleProgressBar progressBar;

    public void refreshProgress()
    {
        // progressBar is assigned only in onCreateView(), so before then neither the bar nor the adapter is
        // refreshed.
        if(progressBar!=null)
        {
            // A course without progress shows 0. The adapter is notified because checkboxes and
            // survey locks depend on segment progress.
            progressBar.setProgress((course.hasProgress()) ? course.getProgress().getPercentComplete() : 0);
            segmentAdapter.notifyDataSetChanged();
        }
    }

    public void updateSelectedSegment(int moduleIndex, int segmentIndex)
    {
        // When getActivity() is null, only the selection indices are stored. The views are untouched and the
        // adapter is not notified.
        if(getActivity()!=null) {
            // Indices are zero-based, so moduleIndex 2 in a five-module course is formatted with 3
            // and 5.
            moduleNumOfTotalText.setText(String.format(getString(R.string.overview_module_num_of_total), moduleIndex + 1, course.getModules().size()));
            Module module = course.getModules().get(moduleIndex);
            // Replaces the course title set by setCourse with the selected module's title.
            courseTitleText.setText(FormatUtils.htmlToSpanned(module.getTitle()));
            segmentAdapter.setSelectedPosition(moduleIndex, segmentIndex);
            segmentAdapter.notifyDataSetChanged();
        }
        else
        {
            // The stored indices take effect at the next bind, for example when setCourse notifies
            // the adapter.
            segmentAdapter.setSelectedPosition(moduleIndex, segmentIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_course_overview, container, false);

        moduleNumOfTotalText = root.findViewById(R.id.module_num_of_total);
        courseTitleText = root.findViewById(R.id.course_overview_title);
        progressBar = root.findViewById(R.id.course_progress);

        segmentList = root.findViewById(R.id.segment_list);
        layoutManager = new LinearLayoutManager(root.getContext());
        segmentList.setLayoutManager(layoutManager);
        segmentList.setAdapter(segmentAdapter);
        // A course set before the view existed fills the views now.
        if (course != null) {
            // This also gives the course to the adapter, which reports zero rows until then.
            setCourse(course);
        }

        return root;
    }

    public void setSelectionListener(SegmentSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Always stores the course, even without an activity, so onCreateView can apply it later.
     */
    public void setCourse(Course course) {
        this.course = course;
        // views are only updated once attached to an activity
        if(getActivity()!=null) {
            // Always resets the label to module 1 whatever the stored selection is; for example, a
            // four-module course is formatted with 1 and 4.
            moduleNumOfTotalText.setText(String.format(getString(R.string.overview_module_num_of_total), 1, course.getModules().size()));
            courseTitleText.setText(FormatUtils.htmlToSpanned(course.getTitle()));
            progressBar.setProgress((course.hasProgress()) ? course.getProgress().getPercentComplete() : 0);
            segmentAdapter.setCourse(course);
        }
    }

    /**
     * Builds one row per (module, segment) pair in the course's flat list. It keeps its own course
     * reference and the selected indices.
     */
    private class SegmentAdapter extends RecyclerView.Adapter<SegmentAdapter.SegmentViewHolder> {

        /**
         * Null until setCourse is called. getItemCount returns 0 meanwhile, so no row is bound
         * without a course.
         */
        private Course course;
        /**
         * Both indices default to 0, so the first segment of the first module is highlighted until
         * a selection arrives.
         */
        private int selectedModuleIndex;
        private int selectedSegmentIndex;

        public void setCourse(Course course) {
            this.course = course;
            notifyDataSetChanged();
        }

        public class SegmentViewHolder extends RecyclerView.ViewHolder {
            public View moduleSpacer;
            public TextView moduleHeader;
            public View segmentBackground;
            public TextView segmentTitle;
            public CheckBox completedCheckBox;
            public ImageView surveyLockIcon;

            public SegmentViewHolder(View root) {
                super(root);
                moduleSpacer = root.findViewById(R.id.module_spacer);
                moduleHeader = root.findViewById(R.id.module_header);
                segmentBackground = root.findViewById(R.id.segment_background);
                segmentTitle = root.findViewById(R.id.segment_title);
                completedCheckBox = root.findViewById(R.id.segment_completed);
                surveyLockIcon = root.findViewById(R.id.survey_lock);
            }
        }

        @Override
        public SegmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View segmentView = inflater.inflate(R.layout.listitem_course_segment, parent, false);
            SegmentViewHolder holder = new SegmentViewHolder(segmentView);
            return holder;
        }

        @Override
        public void onBindViewHolder(SegmentViewHolder holder, final int position) {

            // The position indexes the flat list directly; each entry pairs a segment with the
            // module that owns it.
            final Pair<Module, Segment> pair = course.getFlatSegmentList().get(position);

            // A header is shown when the module id differs from the previous row's. For example,
            // [M1/S1, M1/S2, M2/S1] gets headers at positions 0 and 2.
            if(position == 0 || pair.first.getId() != course.getFlatSegmentList().get(position-1).first.getId()) {
                // Non-survey headers format the module's 1-based index, looked up by id, with its
                // title. Survey rows show the module title alone.
                if(!Segment.Type.SURVEY.equals(pair.second.getType())) {
                    FormatUtils.setHtmlTextOrHide(holder.moduleHeader, String.format(holder.moduleHeader.getContext().getString(R.string.overview_module_title), course.getIndexOfModuleWithId(pair.first.getId()) + 1, pair.first.getTitle()));
                }
                else
                {
                    FormatUtils.setHtmlTextOrHide(holder.moduleHeader, pair.first.getTitle());
                }
                holder.moduleHeader.setVisibility(View.VISIBLE);
                holder.moduleSpacer.setVisibility(View.VISIBLE);
            }
            else
            {
                // The header is cleared and hidden because holders are recycled; a holder that
                // once showed a header would otherwise keep it.
                holder.moduleHeader.setText("");
                holder.moduleHeader.setVisibility(View.GONE);
                holder.moduleSpacer.setVisibility(View.GONE);
            }
            // The first row keeps its header but never gets a spacer above it.
            if(position == 0)
            {
                holder.moduleSpacer.setVisibility(View.GONE);
            }
            FormatUtils.setHtmlTextOrHide(holder.segmentTitle, pair.second.getTitle());

            // Completion is checked first, so a completed survey never shows the lock, even when
            // non-survey segments are still incomplete.
            if(Segment.Type.SURVEY.equals(pair.second.getType())) {
                if (pair.second.hasProgress() && pair.second.getProgress().isCompleted()) {
                    // show the survey as complete along with checkbox
                    holder.completedCheckBox.setVisibility(View.VISIBLE);
                    holder.completedCheckBox.setChecked(true);
                    holder.surveyLockIcon.setVisibility(View.GONE);

                    holder.segmentTitle.setAlpha(1f);
                } else if (course.hasIncompleteNonSurveySegment()) {
                    // show lock icon for incomplete survey
                    holder.completedCheckBox.setVisibility(View.GONE);

                    holder.surveyLockIcon.setVisibility(View.VISIBLE);
                    holder.surveyLockIcon.setAlpha(0.5f);

                    holder.segmentTitle.setAlpha(0.5f);
                } else {
                    // show the survey as incomplete
                    holder.completedCheckBox.setVisibility(View.VISIBLE);
                    holder.completedCheckBox.setChecked(false);

                    holder.surveyLockIcon.setVisibility(View.GONE);

                    holder.segmentTitle.setAlpha(1f);
                }
            }
            else {
                // The alpha is reset because a recycled holder may have shown a dimmed survey row.
                holder.segmentTitle.setAlpha(1f);
                // non-survey segments always show the checkbox
                holder.surveyLockIcon.setVisibility(View.GONE);
                holder.completedCheckBox.setVisibility(View.VISIBLE);
                holder.completedCheckBox.setChecked(pair.second.hasProgress() && pair.second.getProgress().isCompleted());
            }
            // A new listener is made on each bind and captures this row's pair, replacing any
            // listener from the holder's previous row.
            holder.segmentBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(selectionListener!=null) {
                        selectionListener.onSegmentSelected(pair.first.getId(), pair.second.getId());
                        ClinicianApp.getAnalytics().trackSegmentSelected(course.getTitleBrief(), pair.second.getId());
                    }
                }
            });

            // The selection is turned into a segment through getModules() and getSegments(), and
            // only ids are compared. For example, selection (1, 0) highlights the row holding the
            // first segment of the second module. Both indices must lie within the course's lists.
            boolean highlightTile = (course.getModules().get(selectedModuleIndex).getSegments().get(selectedSegmentIndex).getId() == pair.second.getId());
            // The background is set on every bind, so a recycled row loses an earlier highlight.
            holder.segmentBackground.setBackground(getResources().getDrawable(highlightTile ? R.color.colorBackgroundLightGray : R.drawable.button_white));
        }

        /**
         * The parameters are indices into getModules() and into that module's
         * getSegments().
         */
        public void setSelectedPosition(int moduleIndex, int segmentIndex) {
            this.selectedModuleIndex = moduleIndex;
            this.selectedSegmentIndex = segmentIndex;
        }

        @Override
        public int getItemCount() {
            // Returns zero rows while no course has been set.
            return (course!=null) ? course.getFlatSegmentList().size() : 0;
        }
    }

}
